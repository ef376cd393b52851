/* Fills a date or time field with the current value; the labels are set by the page. */
var DateTimePicker = {
  days: [], months: [], calendarWeekAbbreviation: '', buttonTodayValue: '', buttonNowValue: '', clockValue: '',
  show: function (id, type, opts) {
    var now = new Date(), p = function (v) { return (v < 10 ? '0' : '') + v; };
    var date = p(now.getDate()) + '.' + p(now.getMonth() + 1) + '.' + now.getFullYear();
    var time = p(now.getHours()) + ':' + p(now.getMinutes());
    var v = type == 'time' ? time : (type == 'datetime' ? date + ' ' + time : date);
    var e = document.getElementById(id);
    if (e) e.value = v;
    var d = document.getElementById(id.replace(/^i/, 'dummy'));
    if (d) d.value = v;
  }
};
