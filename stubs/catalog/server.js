// Stand-in for the catalogue servers that OROT looks items up in: Open Library, Google Books and
// MusicBrainz. It answers their JSON calls from the made-up records in catalog.json, over https on
// 127.0.0.1:443, telling the three hosts apart by the Host header. Started by ./start.
'use strict';
const fs = require('fs');
const https = require('https');
const path = require('path');

const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'catalog.json'), 'utf8'));
const dir = process.argv[2];
const credit = (album) => album.artists.map((a) => ({ name: a.name, joinphrase: a.joinphrase, artist: { name: a.name } }));

function openLibrary(url) {
  let match = url.pathname.match(/^\/isbn\/([0-9X]+)\.json$/);
  const book = match && data.books.find((b) => b.isbn === match[1] && b.edition);
  if (book) {
    return { title: book.title, authors: book.authors.map((a) => ({ key: '/authors/' + a.key })), publishers: [book.publisher],
      publish_date: book.date, key: '/books/' + book.edition, isbn_13: [book.isbn], table_of_contents: book.contents };
  }
  match = url.pathname.match(/^\/authors\/(OL[0-9]+A)\.json$/);
  const author = match && data.books.flatMap((b) => b.authors).find((a) => a.key === match[1]);
  return author ? { key: '/authors/' + author.key, name: author.name } : null;
}

function googleBooks(url) {
  if (url.pathname !== '/books/v1/volumes') return null;
  const isbn = (url.searchParams.get('q') || '').replace(/^isbn:/, '');
  const items = data.books.filter((b) => b.isbn === isbn && b.google).map((b) => ({ id: b.google, volumeInfo: {
    title: b.title, authors: b.authors.map((a) => a.name), publisher: b.publisher, publishedDate: b.date,
    industryIdentifiers: [{ type: 'ISBN_13', identifier: b.isbn }] } }));
  return items.length ? { kind: 'books#volumes', totalItems: items.length, items } : { kind: 'books#volumes', totalItems: 0 };
}

function musicBrainz(url) {
  if (url.pathname === '/ws/2/release/' || url.pathname === '/ws/2/release') {
    const query = url.searchParams.get('query') || '';
    const barcodes = [...query.matchAll(/barcode:([0-9]+)/g)].map((m) => m[1]);
    const cd = /format:CD\b/i.test(query);
    const releases = data.albums.filter((a) => barcodes.includes(a.barcode) && (!cd || a.media.some((m) => /\bCD\b/.test(m.format))))
      .map((a) => ({ id: a.id, score: 100, title: a.title, 'artist-credit': credit(a), date: a.date, country: a.country,
        barcode: a.barcode, media: a.media.map((m) => ({ format: m.format, 'track-count': m.tracks.length })) }));
    return { created: new Date().toISOString(), count: releases.length, offset: 0, releases };
  }
  const match = url.pathname.match(/^\/ws\/2\/release\/([0-9a-f-]{36})$/);
  const album = match && data.albums.find((a) => a.id === match[1]);
  if (!album) return null;
  return { id: album.id, title: album.title, date: album.date, country: album.country, barcode: album.barcode,
    'artist-credit': credit(album), 'label-info': album.labels.map((name) => ({ label: { name } })),
    media: album.media.map((m, i) => ({ position: i + 1, format: m.format, 'track-count': m.tracks.length,
      tracks: m.tracks.map((title, t) => ({ position: t + 1, number: String(t + 1), title })) })) };
}

const hosts = { 'openlibrary.org': openLibrary, 'www.googleapis.com': googleBooks, 'musicbrainz.org': musicBrainz };

https.createServer({ key: fs.readFileSync(path.join(dir, 'key.pem')), cert: fs.readFileSync(path.join(dir, 'cert.pem')) }, (req, res) => {
  const host = (req.headers.host || '').replace(/:443$/, '').toLowerCase();
  const url = new URL(req.url, 'https://' + host);
  const body = hosts[host] && req.method === 'GET' ? hosts[host](url) : null;
  res.writeHead(body ? 200 : 404, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(body || { error: 'Not Found' }));
}).listen(443, '127.0.0.1', () => console.log('catalogue stand-in on https://127.0.0.1:443'));
