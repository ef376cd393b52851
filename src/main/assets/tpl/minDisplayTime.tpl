$('#btnContinue').prop('disabled', true); window.setTimeout(function () { $('#btnContinue').prop('disabled', false); }, {$minDisplayTime});
