/* Page side of the app: the bridge wrappers and the functions the Java code calls in the page. */
var theLocation = '';
var rankingQuestions = {};
var rankingValues = {};

function bridgeArgs(args) {
  var a = [];
  for (var i = 0; i < 6; i++) a.push(i < args.length && args[i] != null ? '' + args[i] : '');
  return a;
}
function sendCommand() {
  var a = bridgeArgs(arguments);
  window.androidInterface.sendCommand(a[0], a[1], a[2], a[3], a[4], a[5]);
}
function sendCommandRS() {
  var a = bridgeArgs(arguments);
  return window.androidInterface.sendCommandRS(a[0], a[1], a[2], a[3], a[4], a[5]);
}
function sendCommandRB() {
  var a = bridgeArgs(arguments);
  return window.androidInterface.sendCommandRB(a[0], a[1], a[2], a[3], a[4], a[5]);
}
function dge(id) { return document.getElementById(id); }

/* The answer fields of the page: a radio group gives its value, a checkbox 1 or 0, others their value. */
function collectFields() {
  var data = {};
  $('input[name], select[name], textarea[name]').each(function () {
    var name = this.name;
    if (!/^Q\d/.test(name)) return;
    if (this.type == 'radio') { if (this.checked) data[name] = this.value; }
    else if (this.type == 'checkbox') data[this.id || name] = this.checked ? '1' : '0';
    else data[name] = $(this).val();
  });
  return data;
}
function sendData() { sendCommand('results', JSON.stringify(collectFields())); }
function resetQuestion(fid) {
  $('#question' + fid + ' input[name^=Q]').each(function () {
    if (this.type == 'radio' || this.type == 'checkbox') this.checked = false; else $(this).val('');
  });
}

function setProgressBar(id, pct) { $(id).css('width', pct + '%'); }
function setProgress(pct) { $('#progress').show(); setProgressBar('#progressValue', pct); }
function setProgress1(pct) { $('#progress1').show(); setProgressBar('#progressValue1', pct); }
function setProgressHeadline(text) { $('#progressHeadline').text(text); }
function swapInnerHTML(id, html) { var e = dge(id); if (e) e.innerHTML = html; }

/* The survey list: a row arrives HTML-escaped. */
function addSurveyItem(key, html) {
  $('#pleasewait').hide();
  var row = $('<div/>').html(html).text();
  var old = dge('ssr_' + key);
  if (old) $(old).replaceWith(row); else $('#div_surveys').append(row);
}
function showGlobalsSavedMessage() { $('#globalsSaved').show(); }
function saveGlobals() {
  var list = [];
  $('input.globalVar').each(function () { var o = {}; o[$(this).data('name')] = $(this).val(); list.push(o); });
  $('#btnGlobalsSave').disable(true);
  sendCommand('saveAboutGlobals', JSON.stringify(list));
}
$.fn.disable = function (state) { return this.prop('disabled', state); };

function selectDynListItem(qid) {
  var value = $('#l' + qid).val();
  $('#i' + qid).val(value);
  $('#dummy' + qid).val(value);
  $('#ld' + qid).html('');
}
function disableContainerClick() { $('.answers tr').off('click'); }
function setLocationVisibility(name, show) { $('#dummy' + name).toggle(!!show); }

function pad2(v) { return (v < 10 ? '0' : '') + v; }
function selectDatetime(name, type) {
  var d = $('#day' + name).val(), m = $('#month' + name).val(), y = $('#year' + name).val();
  var h = $('#hour' + name).val(), i = $('#minute' + name).val(), v = '';
  if (type != 'time' && d && m && y) v = d + '.' + m + '.' + y;
  if (type != 'date' && h && i) v = (v ? v + ' ' : '') + h + ':' + i;
  $('#i' + name).val(v);
}
function setDropdownDatetime(name, d, m, y, h, i) {
  var now = new Date();
  $('#day' + name).val(d == 'n' ? pad2(now.getDate()) : d);
  $('#month' + name).val(m == 'n' ? pad2(now.getMonth() + 1) : m);
  $('#year' + name).val(y == 'n' ? '' + now.getFullYear() : y);
  $('#hour' + name).val(h == 'n' ? pad2(now.getHours()) : h);
  $('#minute' + name).val(i == 'n' ? pad2(now.getMinutes()) : i);
}

/* A checked exclusive answer unchecks the other answers of its question. */
function exclusiveMultiple(qid, key) {
  if (!dge(key) || !dge(key).checked) return;
  $('input[type=checkbox][id^=' + qid + 'A]').each(function () { if (this.id != key) this.checked = false; });
}
$(document).on('change', 'input[type=checkbox][id^=Q]', function () {
  var qid = this.id.replace(/A.*$/, '');
  var exclusive = $(this).attr('data-exclusive_multiple');
  if (exclusive && this.checked) exclusiveMultiple(qid, this.id);
  else if (this.checked) $('input[type=checkbox][id^=' + qid + 'A][data-exclusive_multiple]').prop('checked', false);
});
$(document).on('change', 'input[type=radio][data-autoforward]', function () { sendData(); });

/* Ranking: a tap on an answer gives it the next free rank; a tap on a ranked answer clears it. */
function initRanking(elementId) {
  var values = rankingValues[elementId] || [];
  $('[id^=' + elementId + 'A]').filter('td').each(function () {
    var input = $('#i' + this.id);
    $(this).off('click').on('click', function () {
      if (input.val() != '') { input.val(''); return; }
      var used = $('input[id^=i' + elementId + 'A]').map(function () { return this.value; }).get();
      for (var r = 1; r <= Math.max(values.length, used.length); r++) {
        if (used.indexOf('' + r) < 0) { input.val('' + r); break; }
      }
    });
  });
}
function mmPlay(el) { $('audio, video').each(function () { if (this != el) this.pause(); }); }
function videoClick(el) { if (el.paused) el.play(); else el.pause(); }
