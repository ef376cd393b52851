function doLogin() {
  if (sendCommandRB('checkLogin', $('#username').val(), $('#password').val())) {
    sendCommand('loginOk');
  } else {
    $('#loginError').show();
  }
}
