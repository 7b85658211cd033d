// Loads the sample data for runs and tests into the local Parse Server through its REST API with
// the master key, replacing what was there, and writes the object ids to target/backend/sample.json.
// Times are relative to BACKEND_BASE_TIME (ms), the same base the Vimeo stand-in uses.
const fs = require('fs');
const path = require('path');
const { png } = require('./media.js');
const vimeoData = require('../stubs/vimeo-data.js');

const SERVER = 'http://127.0.0.1:1337/parse';
const MEDIA = 'http://127.0.0.1:1337/media/';
const HEADERS = { 'X-Parse-Application-Id': 'se.kh.play', 'X-Parse-Master-Key': 'local-master-key' };
const base = Number(process.env.BACKEND_BASE_TIME) || Date.now();
const HOUR = 3600 * 1000;
const DAY = 24 * HOUR;

async function api(method, p, body) {
  const res = await fetch(SERVER + p, {
    method,
    headers: { ...HEADERS, 'Content-Type': 'application/json' },
    body: body === undefined ? undefined : JSON.stringify(body),
  });
  const json = await res.json();
  if (!res.ok) throw new Error(`${method} ${p}: ${res.status} ${JSON.stringify(json)}`);
  return json;
}

const date = (ms) => ({ __type: 'Date', iso: new Date(ms).toISOString() });
const PUBLIC_READ = { '*': { read: true } };

async function upload(name, rgb) {
  const res = await fetch(`${SERVER}/files/${name}`, {
    method: 'POST', headers: { ...HEADERS, 'Content-Type': 'image/png' }, body: png(320, 180, rgb),
  });
  const json = await res.json();
  if (!res.ok) throw new Error(`upload ${name}: ${res.status} ${JSON.stringify(json)}`);
  return { __type: 'File', name: json.name, url: json.url };
}

const S = { type: 'String' }, N = { type: 'Number' }, D = { type: 'Date' };
const B = { type: 'Boolean' }, F = { type: 'File' }, A = { type: 'Array' };
const CONCERT = {
  title: S, composer: S, dirigent: S, description: S,
  titleNative: S, composerNative: S, dirigentNative: S, descriptionNative: S,
  titleNative2: S, composerNative2: S, dirigentNative2: S, descriptionNative2: S,
  videoStreamUrl: S, hdVideoStreamUrl: S, sdVideoStreamUrl: S, hdVideoDownloadUrl: S,
  sdVideoDownloadUrl: S, remoteFilePathSound: S, eventUrl: S,
  duration: N, position: N, availableFrom: D, availableUntil: D, availableToPremium: D,
  isLive: B, isInterview: B, image: F, genre: A,
};
const SCHEMAS = {
  Genre: { en: S, sv: S, fi: S, no: S },
  Concert: CONCERT,
  PartnerConcert: CONCERT,
  Partner: {
    partner: S, partnerType: N, trialDuration: N, key: S, text: S, infoVideoLink: S,
    campaignDateFrom: D, campaignDateTo: D, infoImage: F, navbarImage: F, navbarTitle: S,
  },
  Playlist: {
    name: S, nameNative: S, nameNative2: S, description: S, descriptionNative: S,
    descriptionNative2: S, partnerID: S, type: N, image: F, concerts: A, position: N,
  },
  PremiumLounge: { userName: S, favoriteConcerts: A, accountType: N },
  _User: {
    accountType: N, relatedPartnerID: S, validTo: D, getNewsLetter: B, downloadQuality: N,
    streamQuality: N, deviceModel: S, installedVersion: S,
  },
};

// Creates the class, or adds the fields it lacks.
async function ensureSchema(className, fields) {
  let existing = null;
  try {
    existing = await api('GET', `/schemas/${className}`);
  } catch (e) {
    if (!/ 400 /.test(e.message)) throw e;
  }
  if (!existing) return api('POST', `/schemas/${className}`, { className, fields });
  const missing = Object.fromEntries(Object.entries(fields).filter(([k]) => !(k in existing.fields)));
  if (Object.keys(missing).length) await api('PUT', `/schemas/${className}`, { className, fields: missing });
}

async function create(className, fields) {
  const { objectId } = await api('POST', `/classes/${className}`, { ACL: PUBLIC_READ, ...fields });
  return objectId;
}

// A concert with local media; `extra` overrides or adds fields.
function concert(title, composer, dirigent, description, extra) {
  return {
    title, composer, dirigent, description,
    duration: 45,
    videoStreamUrl: MEDIA + 'video-sd.mp4',
    sdVideoStreamUrl: MEDIA + 'video-sd.mp4',
    hdVideoStreamUrl: MEDIA + 'video-hd.mp4',
    sdVideoDownloadUrl: MEDIA + 'video-sd.mp4',
    hdVideoDownloadUrl: MEDIA + 'video-hd.mp4',
    remoteFilePathSound: MEDIA + 'concert.wav',
    isLive: false,
    isInterview: false,
    ...extra,
  };
}

async function main() {
  for (const [className, fields] of Object.entries(SCHEMAS)) await ensureSchema(className, fields);
  for (const className of [...Object.keys(SCHEMAS), '_Session']) await api('DELETE', `/purge/${className}`);

  const genres = {};
  for (const [key, en, sv, fi, no] of [
    ['symphony', 'Symphony', 'Symfoni', 'Sinfonia', 'Symfoni'],
    ['chamber', 'Chamber music', 'Kammarmusik', 'Kamarimusiikki', 'Kammermusikk'],
    ['opera', 'Opera', 'Opera', 'Ooppera', 'Opera'],
    ['contemporary', 'Contemporary', 'Samtida musik', 'Nykymusiikki', 'Samtidsmusikk'],
  ]) genres[key] = await create('Genre', { en, sv, fi, no });

  const vimeo = vimeoData(base);
  const [future, started] = [vimeo.events['1001'], vimeo.events['1002']];
  const live = (id, event) => ({
    isLive: true, duration: 120, availableFrom: date(event.start),
    videoStreamUrl: `https://vimeo.com/event/${id}`, eventUrl: `https://vimeo.com/event/${id}`,
    sdVideoStreamUrl: event.url, hdVideoStreamUrl: event.url,
    // undefined leaves the field out (JSON.stringify drops it): no downloads or sound for live
    sdVideoDownloadUrl: undefined, hdVideoDownloadUrl: undefined, remoteFilePathSound: undefined,
  });
  const rows = {
    symphony: concert('Symphony No. 5', 'Ludwig van Beethoven', 'Anna Berg',
      'The fifth symphony, recorded in the main hall.', {
        titleNative: 'Symfoni nr 5', titleNative2: 'Sinfonia nro 5',
        descriptionNative: 'Den femte symfonin, inspelad i stora salen.',
        duration: 35, genre: [genres.symphony], availableFrom: date(base - 10 * DAY), position: 1 }),
    quartet: concert('String Quartet in D major', 'Joseph Haydn', 'Erik Lund',
      'Four players of the orchestra in an evening of chamber music.', {
        duration: 90, genre: [genres.chamber], availableFrom: date(base - 5 * DAY),
        availableToPremium: null, position: 2 }),
    interview: concert('Meet the conductor', 'Anna Berg', 'Anna Berg',
      'An interview about the coming season.', {
        isInterview: true, duration: 12, genre: [genres.contemporary], availableFrom: date(base - 2 * DAY),
        availableUntil: date(base + 60 * DAY), availableToPremium: date(base + 60 * DAY), position: 3 }),
    youtube: concert('Summer Opera Gala', 'Giuseppe Verdi', 'Maria Nyman',
      'Arias and choruses, streamed on YouTube.', {
        videoStreamUrl: 'https://youtu.be/LocalTest01', duration: 75, genre: [genres.opera],
        availableFrom: date(base - 3 * DAY), position: 4 }),
    premium: concert('Requiem', 'Wolfgang Amadeus Mozart', 'Erik Lund',
      'Free viewing has ended; premium members can watch it for another month.', {
        duration: 60, genre: [genres.symphony, genres.opera], availableFrom: date(base - 30 * DAY),
        availableUntil: date(base - 2 * DAY), availableToPremium: date(base + 30 * DAY), position: 5 }),
    liveStarted: concert(started.title, 'Johannes Brahms', 'Anna Berg',
      'Live from the main hall, already on air.', {
        ...live('1002', started), genre: [genres.symphony], position: 6 }),
    liveFuture: concert(future.title, 'Jean Sibelius', 'Maria Nyman',
      'Live from the main hall later today.', {
        ...live('1001', future), genre: [genres.symphony], position: 7 }),
    coming1: concert('Piano Concerto No. 2', 'Sergei Rachmaninoff', 'Erik Lund',
      'Coming concert with a guest soloist.', {
        duration: 50, genre: [genres.symphony], availableFrom: date(base + 3 * DAY), position: 8 }),
    coming2: concert('The Magic Flute, concert version', 'Wolfgang Amadeus Mozart', 'Maria Nyman',
      'Coming opera evening.', {
        duration: 150, genre: [genres.opera], availableFrom: date(base + 10 * DAY), position: 9 }),
    coming3: concert('New Music Night', 'Kaija Saariaho', 'Anna Berg',
      'Coming evening of new works.', {
        duration: 80, genre: [genres.contemporary], availableFrom: date(base + 20 * DAY), position: 10 }),
  };
  const colours = [[200, 40, 40], [40, 120, 200], [40, 160, 70], [230, 160, 20], [130, 60, 170],
    [20, 170, 170], [210, 80, 150], [110, 90, 60], [60, 60, 60], [150, 190, 30]];
  const concerts = {};
  let i = 0;
  for (const [key, fields] of Object.entries(rows)) {
    const image = await upload(`concert-${key}.png`, colours[i++ % colours.length]);
    concerts[key] = { objectId: await create('Concert', { ...fields, image }), title: fields.title };
  }

  const partnerConcerts = {};
  for (const [key, fields] of Object.entries({
    brass: concert('Brass Ensemble for Friends', 'Giovanni Gabrieli', 'Erik Lund',
      'A concert for the members of Orchestra Friends.', {
        duration: 40, genre: [genres.chamber], availableFrom: date(base - 3 * DAY), position: 1 }),
    piano: concert('Piano Recital for Friends', 'Frédéric Chopin', 'Erik Lund',
      'A recital for the members of Orchestra Friends.', {
        duration: 55, genre: [genres.chamber], availableFrom: date(base - DAY), position: 2 }),
  })) {
    const image = await upload(`partner-concert-${key}.png`, colours[i++ % colours.length]);
    partnerConcerts[key] = { objectId: await create('PartnerConcert', { ...fields, image }), title: fields.title };
  }

  const partners = {
    active: { key: 'PARTNER-KEY-1', objectId: await create('Partner', {
      partner: 'Orchestra Friends', partnerType: 1, trialDuration: 30, key: 'PARTNER-KEY-1',
      text: 'Welcome, Orchestra Friends!', infoVideoLink: MEDIA + 'video-sd.mp4', navbarTitle: 'Friends',
      campaignDateFrom: date(base - 30 * DAY), campaignDateTo: date(base + 335 * DAY),
      infoImage: await upload('partner-info.png', [0, 90, 160]),
      navbarImage: await upload('partner-navbar.png', [240, 200, 0]),
    }) },
    expired: { key: 'PARTNER-KEY-OLD', objectId: await create('Partner', {
      partner: 'Old Campaign', partnerType: 1, trialDuration: 30, key: 'PARTNER-KEY-OLD',
      text: 'This campaign has ended.', navbarTitle: 'Old',
      campaignDateFrom: date(base - 400 * DAY), campaignDateTo: date(base - 35 * DAY),
    }) },
  };

  const playlists = {};
  for (const [key, type, name, nameNative, description, ids, partnerID, rgb] of [
    ['free', 0, 'Free favourites', 'Gratis favoriter', 'Concerts everyone can hear.',
      [concerts.symphony, concerts.quartet, concerts.interview], undefined, [200, 40, 40]],
    ['premium', 1, 'Premium selection', 'Premiumurval', 'For premium members.',
      [concerts.premium, concerts.symphony], undefined, [130, 60, 170]],
    ['partner', 2, 'Friends playlist', 'Vännernas spellista', 'For Orchestra Friends members.',
      [partnerConcerts.brass, partnerConcerts.piano], partners.active.objectId, [0, 90, 160]],
  ]) {
    playlists[key] = { type, objectId: await create('Playlist', {
      name, nameNative, description, type, position: type + 1, partnerID,
      concerts: ids.map((c) => c.objectId), image: await upload(`playlist-${key}.png`, rgb),
    }) };
  }

  const users = {};
  for (const [key, username, password, extra] of [
    ['normal', 'listener@example.com', 'listener-pass', { accountType: 0 }],
    ['premium', 'premium@example.com', 'premium-pass', { accountType: 3, validTo: date(base + 365 * DAY) }],
    ['partner', 'partner@example.com', 'partner-pass', {
      accountType: 4, relatedPartnerID: partners.active.objectId, validTo: date(base + 335 * DAY) }],
  ]) {
    const { objectId } = await api('POST', '/users', {
      username, password, email: username, getNewsLetter: false, downloadQuality: 1, streamQuality: 2, ...extra,
    });
    users[key] = { objectId, username, password, accountType: extra.accountType };
  }

  const summary = {
    baseTime: new Date(base).toISOString(),
    server: SERVER + '/',
    media: ['concert.wav', 'video-sd.mp4', 'video-hd.mp4', 'live.m3u8'].map((n) => MEDIA + n),
    genres, concerts, partnerConcerts, partners, playlists, users,
    vimeo: {
      baseUrl: 'http://127.0.0.1:1338/', apiKey: 'local-live-key',
      videos: Object.keys(vimeo.videos),
      events: Object.fromEntries(Object.entries(vimeo.events).map(([id, e]) =>
        [id, { title: e.title, start: new Date(e.start).toISOString(), url: e.url }])),
    },
  };
  const out = path.resolve(__dirname, '..', 'target', 'backend', 'sample.json');
  fs.writeFileSync(out, JSON.stringify(summary, null, 2) + '\n');
  console.log('Sample data loaded; ids in ' + out);
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
