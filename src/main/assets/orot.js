/*
 * The pages of OROTSEE: the list of one kind (body data-type "book" or "album") with its editor, or
 * of every item ("all"). Everything goes through SeeActivity's bridge OrotNative: the library is read
 * and written whole, catalogue lookups come back to window.orotseeFetchResult, and citations are
 * copied or saved. The rules for titles and barcodes are CollectionActivity's, so both screens keep
 * the same file.
 */
'use strict';

const type = document.body.dataset.type;
const book = type === 'book';
const LABELS = book
  ? { barcode: '도서 ISBN', title: '도서명', creator: '저자', publisher: '출판사', year: '연도', contents: '목차',
      materials: '관련 자료', review: '내 독서 후기', source: '정보 출처' }
  : { barcode: '음반 바코드', title: '음반명', creator: '아티스트', publisher: '레이블', year: '연도', contents: '수록곡',
      materials: '관련 자료', review: '내 감상 기록', source: '정보 출처' };
const FILLED = ['title', 'creator', 'publisher', 'year', 'contents', 'source'];
let library = null;
let editing = '';
let cover = '';

function el(tag, text, attributes) {
  const node = document.createElement(tag);
  if (text) node.textContent = text;
  return Object.assign(node, attributes || {});
}
const button = (text, action) => el('button', text, { type: 'button', onclick: action });
const status = (text) => { document.getElementById('status').textContent = text; };

/* Barcodes: the rules of CollectionActivity's digits, isbn, isbn13 and valid. */
const digits = (text) => text.normalize('NFKC').toUpperCase().replace(/[\s-]/g, '');
function isbnSum(value) {
  let sum = 0;
  for (let i = 0; i < value.length; i++) sum += (value.charCodeAt(i) - 48) * (i % 2 === 0 ? 1 : 3);
  return sum;
}
function isbn(value) {
  if (/^[0-9]{9}[0-9X]$/.test(value)) {
    let sum = 0;
    for (let i = 0; i < 10; i++) sum += (value[i] === 'X' ? 10 : Number(value[i])) * (10 - i);
    return sum % 11 === 0;
  }
  return /^97[89][0-9]{10}$/.test(value) && isbnSum(value) % 10 === 0;
}
function isbn13(value) {
  if (value.length !== 10) return value;
  const base = '978' + value.slice(0, 9);
  return base + ((10 - isbnSum(base) % 10) % 10);
}
const valid = (value) => (book ? isbn(value) : /^[0-9]{8,14}$/.test(value) && !isbn(value));
const year = (value) => (String(value).match(/[0-9]{4}/) || [''])[0];

/* The library: read whole, written whole; the save raises the revision, so it is read again. */
function read() {
  const data = JSON.parse(OrotNative.readLibrary());
  library = data.error ? null : data;
  if (data.error) status(data.error);
  render();
}

function write(items, done) {
  if (!library) return;
  const result = JSON.parse(OrotNative.writeLibrary(JSON.stringify(Object.assign({}, library, { items }))));
  if (result.error) {
    status(result.error);
    return;
  }
  read();
  status(result.warning || done);
  open('');
}

function render() {
  const query = document.getElementById('search').value.trim().toLowerCase();
  const items = library ? library.items : [];
  const list = document.getElementById('list');
  list.textContent = '';
  const shown = items.filter((item) => (type === 'all' || item.type === type)
    && [item.title, item.creator, item.publisher, item.barcode].join(' ').toLowerCase().includes(query));
  for (const item of shown) {
    const link = el('a', '', { href: (item.type === 'book' ? 'books.html' : 'albums.html') + '#' + encodeURIComponent(item.id) });
    if (item.cover) link.append(el('img', '', { src: 'data:image/jpeg;base64,' + item.cover, alt: '' }));
    link.append(el('strong', item.title), el('span', item.creator));
    const entry = el('li');
    entry.append(link);
    list.append(entry);
  }
  const count = (kind) => items.filter((item) => item.type === kind).length;
  document.getElementById('count').textContent = type === 'all'
    ? `도서 ${count('book')}개 · 음반 ${count('album')}개`
    : shown.length ? `${shown.length}개` : '표시할 소장품이 없습니다.';
}

/* The editor: an empty id makes a new item; the id in the address opens a stored one. */
function open(id) {
  const form = document.getElementById('form');
  if (!form) return;
  const item = (library && library.items.find((entry) => entry.id === id && entry.type === type)) || {};
  editing = item.id || '';
  if (!editing) history.replaceState(null, '', location.pathname);
  cover = item.cover || '';
  for (const key of Object.keys(LABELS)) form.elements[key].value = item[key] || '';
  document.getElementById('editor').textContent = (book ? '도서' : '음반') + (editing ? ' 상세 및 수정' : ' 등록');
  document.getElementById('delete').hidden = !editing;
  document.getElementById('found').hidden = true;
  showCover();
}

function showCover() {
  const image = document.getElementById('cover');
  image.hidden = !cover;
  image.src = cover ? 'data:image/jpeg;base64,' + cover : '';
}

/* A picture from either input, at 720 px at most on its long side, as Base64 JPEG without prefix. */
function takeCover(input) {
  const file = input.files[0];
  if (!file) return;
  const url = URL.createObjectURL(file);
  const image = new Image();
  image.onload = () => {
    const scale = Math.min(1, 720 / Math.max(image.width, image.height));
    const canvas = el('canvas', '', { width: Math.max(1, Math.floor(image.width * scale)), height: Math.max(1, Math.floor(image.height * scale)) });
    canvas.getContext('2d').drawImage(image, 0, 0, canvas.width, canvas.height);
    cover = canvas.toDataURL('image/jpeg', 0.72).split(',')[1];
    URL.revokeObjectURL(url);
    input.value = '';
    showCover();
  };
  image.onerror = () => status('사진을 읽지 못했습니다.');
  image.src = url;
}

function save() {
  const form = document.getElementById('form');
  const item = {};
  for (const key of Object.keys(LABELS)) item[key] = form.elements[key].value.trim();
  if (!item.title) return status('제목을 입력하세요.');
  let barcode = digits(item.barcode);
  if (barcode && !valid(barcode)) return status('바코드를 확인하거나 비워 두세요.');
  if (book && barcode) barcode = isbn13(barcode);
  const others = library.items.filter((entry) => entry.id !== editing);
  if (barcode && others.some((entry) => entry.type === type
      && digits(entry.barcode).replace(/^0+/, '') === barcode.replace(/^0+/, ''))) {
    return status('같은 바코드가 이미 등록되었습니다.');
  }
  Object.assign(item, { barcode, id: editing || crypto.randomUUID(), type, cover });
  write([item].concat(others), '기기에 저장했습니다.');
}

function remove() {
  if (editing && window.confirm('이 항목을 목록에서 삭제할까요?')) {
    write(library.items.filter((entry) => entry.id !== editing), '삭제했습니다.');
  }
}

/* Catalogue lookups: each fetch waits for the answer that SeeActivity hands back under its id. */
const pending = new Map();
let nextFetch = 1;
window.orotseeFetchResult = (id, result) => {
  const waiting = pending.get(id);
  pending.delete(id);
  if (waiting) waiting(result);
};
async function get(url) {
  const result = await new Promise((resolve) => {
    pending.set(nextFetch, resolve);
    OrotNative.fetchCatalog(nextFetch++, url, false);
  });
  if (result.error) throw new Error(result.error);
  if (result.status === 404) return {};
  if (result.status !== 200) throw new Error('카탈로그에 연결하지 못했습니다.');
  return JSON.parse(result.body);
}

async function bookData(code) {
  let openLibrary = {};
  let google = {};
  let googleId = '';
  try { openLibrary = await get('https://openlibrary.org/isbn/' + code + '.json'); } catch (ignored) { /* Google alone may do */ }
  try {
    const volumes = (await get('https://www.googleapis.com/books/v1/volumes?q=isbn%3A' + code)).items || [];
    const volume = volumes.find((entry) => (entry.volumeInfo.industryIdentifiers || []).some((id) => isbn13(id.identifier) === code));
    if (volume) [googleId, google] = [volume.id, volume.volumeInfo];
  } catch (ignored) { /* Open Library alone may do */ }
  const title = openLibrary.title || google.title || '';
  if (!title) return {};
  let creator = (google.authors || []).join(', ');
  if (!creator) {
    const names = [];
    for (const author of (openLibrary.authors || []).slice(0, 3)) {
      try {
        if (/^\/authors\/OL[0-9]+A$/.test(author.key)) names.push((await get('https://openlibrary.org' + author.key + '.json')).name || '');
      } catch (ignored) { /* that name is left out */ }
    }
    creator = names.join(', ');
  }
  const key = openLibrary.key || '';
  return {
    title, creator, year: year(openLibrary.publish_date || google.publishedDate || ''),
    publisher: (openLibrary.publishers || []).join(', ') || google.publisher || '',
    source: /^\/books\/OL[0-9]+M$/.test(key) ? 'https://openlibrary.org' + key : googleId ? 'https://books.google.com/books?id=' + googleId : '',
    contents: (openLibrary.table_of_contents || []).map((part) => (typeof part === 'string' ? part : part.title)).join('\n'),
  };
}

const credit = (release) => (release['artist-credit'] || []).map((part) => part.name + (part.joinphrase || '')).join('');

async function albumData(id) {
  const release = await get('https://musicbrainz.org/ws/2/release/' + id + '?fmt=json&inc=recordings+artist-credits+labels');
  const media = release.media || [];
  const tracks = [];
  media.forEach((disc, index) => {
    if (!/\bCD\b/i.test(disc.format || '')) return;
    if (media.length > 1) tracks.push('CD ' + (disc.position || index + 1));
    for (const track of disc.tracks || []) tracks.push(track.title);
  });
  return {
    title: release.title || '', creator: credit(release), year: year(release.date || ''),
    publisher: (release['label-info'] || []).filter((info) => info.label).map((info) => info.label.name).join(', '),
    source: 'https://musicbrainz.org/release/' + id, contents: tracks.join('\n'),
  };
}

/* Shows a choice in the box under the catalogue button; 취소 closes it. */
function offer(title, text, choices) {
  const box = document.getElementById('found');
  box.textContent = '';
  box.append(el('strong', title), el('p', text));
  for (const [label, action] of choices) box.append(button(label, () => { box.hidden = true; action(); }));
  box.append(button('취소', () => { box.hidden = true; }));
  box.hidden = false;
}

function confirmData(data) {
  if (!data.title) return status('일치하는 정보가 없습니다. 직접 입력할 수 있습니다.');
  offer(data.title, data.creator + '\n' + data.publisher, [['이 정보 사용', () => {
    const form = document.getElementById('form');
    for (const key of FILLED) if (data[key]) form.elements[key].value = data[key];
    status('정보를 채웠습니다. 필요하면 수정하고 저장하세요.');
  }]]);
}

async function lookup() {
  const code = digits(document.getElementById('form').elements.barcode.value);
  if (!valid(code)) return status(book ? '유효한 ISBN을 입력하세요.' : '음반 바코드 번호를 확인하세요.');
  status('카탈로그를 검색하고 있습니다…');
  try {
    if (book) {
      const data = await bookData(isbn13(code));
      status('');
      return confirmData(data);
    }
    const query = `(barcode:${code} OR barcode:${code.replace(/^0+(?=[0-9])/, '')} OR barcode:${code.padStart(13, '0')}) AND format:CD`;
    const releases = (await get('https://musicbrainz.org/ws/2/release/?fmt=json&limit=10&query=' + encodeURIComponent(query))).releases || [];
    status('');
    if (!releases.length) return status('일치하는 CD가 없습니다. 음반 정보를 직접 입력할 수 있습니다.');
    offer('실물과 일치하는 발매판', '', releases.filter((release) => /^[a-fA-F0-9-]{36}$/.test(release.id)).map((release) => [
      [release.title, credit(release), (release.date || '') + ' ' + (release.country || '')].join(' · '),
      () => albumData(release.id).then(confirmData, (error) => status(error.message))]));
  } catch (error) {
    status(error.message);
  }
}

/* Citations of the book in the form, as RIS and as BibTeX, named by its ISBN or "book". */
function citation(format) {
  const form = document.getElementById('form').elements;
  const code = isbn(digits(form.barcode.value)) ? isbn13(digits(form.barcode.value)) : digits(form.barcode.value);
  const authors = form.creator.value.split(',').map((name) => name.trim()).filter(Boolean);
  if (format === 'ris') {
    const lines = [['TY', 'BOOK'], ['TI', form.title.value.trim()]].concat(authors.map((name) => ['AU', name]),
      [['PB', form.publisher.value.trim()], ['PY', form.year.value.trim()], ['SN', code], ['UR', form.source.value.trim()]]);
    return lines.filter(([, value]) => value).map(([tag, value]) => `${tag}  - ${value}`).join('\r\n') + '\r\nER  - \r\n';
  }
  const fields = [['title', form.title.value.trim()], ['author', authors.join(' and ')], ['publisher', form.publisher.value.trim()],
    ['year', form.year.value.trim()], ['isbn', code], ['url', form.source.value.trim()]].filter(([, value]) => value);
  return `@book{${code || 'book'},\n` + fields.map(([name, value]) => `  ${name} = {${value}}`).join(',\n') + '\n}\n';
}

function editor() {
  const form = el('form', '', { id: 'form', onsubmit: (event) => event.preventDefault() });
  form.append(el('h2', '', { id: 'editor' }), button('새 항목', () => open('')));
  const image = el('img', '', { id: 'cover', alt: '표지', hidden: true });
  const camera = el('input', '', { type: 'file', accept: 'image/*', onchange: (event) => takeCover(event.target) });
  camera.setAttribute('capture', 'environment');
  const file = el('input', '', { type: 'file', accept: 'image/*', onchange: (event) => takeCover(event.target) });
  const cameraLabel = el('label', '표지 촬영 ');
  const fileLabel = el('label', '표지 파일 ');
  cameraLabel.append(camera);
  fileLabel.append(file);
  form.append(image, cameraLabel, fileLabel);
  for (const [key, label] of Object.entries(LABELS)) {
    const large = ['contents', 'materials', 'review'].includes(key);
    form.append(el('label', label, { htmlFor: key }), el(large ? 'textarea' : 'input', '', { id: key, name: key, rows: 3 }));
    if (key === 'barcode') form.append(button('카탈로그 검색', lookup), el('div', '', { id: 'found', className: 'found', hidden: true }));
  }
  form.append(button('저장', save), el('button', '삭제', { type: 'button', id: 'delete', onclick: remove }));
  if (book) {
    for (const format of ['ris', 'bib']) {
      const name = format === 'ris' ? 'RIS' : 'BibTeX';
      form.append(button(name + ' 복사', () => { OrotNative.copyText(citation(format)); status(name + ' 인용을 복사했습니다.'); }),
        button(name + ' 저장', () => OrotNative.exportCitation((digits(form.elements.barcode.value) || 'book') + '.' + format, citation(format))));
    }
  }
  document.body.append(form);
}

const nav = el('nav');
for (const [page, label, kind] of [['books.html', '도서', 'book'], ['albums.html', '음반', 'album'], ['library.html', '전체', 'all']]) {
  const link = el('a', label, { href: page });
  if (kind === type) link.setAttribute('aria-current', 'page');
  nav.append(link);
}
nav.append(button('저장폴더', () => OrotNative.settings()));
document.body.prepend(nav);
document.body.append(el('p', '', { id: 'status', role: 'status' }),
  el('input', '', { id: 'search', type: 'search', placeholder: '제목, 저자·아티스트, 바코드', oninput: render }),
  el('p', '', { id: 'count' }), el('ul', '', { id: 'list' }));
if (type !== 'all') editor();
document.addEventListener('orotsee-library-change', () => { read(); open(editing); });
window.addEventListener('hashchange', () => open(decodeURIComponent(location.hash.slice(1))));
read();
open(decodeURIComponent(location.hash.slice(1)));
