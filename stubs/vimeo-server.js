// Stand-in for Vimeo's player-config API and the live-URL API (an AWS API Gateway service), on
// http://127.0.0.1:1338/. It answers from its own table, stubs/vimeo-data.js:
//   GET /video/{id}/config -> { request: { files: { progressive: [ { url, ... } ] } } }
//   GET /prod/live/{id}    -> { url } once the event has started; header x-api-key must be
//                             local-live-key. Errors use the body { error: { developer_message,
//                             error, error_code, link } }; 10008 = the event has not started.
const http = require('http');
const vimeoData = require('./vimeo-data.js');

const API_KEY = 'local-live-key';
const data = vimeoData(Number(process.env.BACKEND_BASE_TIME) || Date.now());

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}
function awsError(res, status, code, error, developerMessage) {
  send(res, status, { error: { developer_message: developerMessage, error, error_code: code, link: null } });
}

http.createServer((req, res) => {
  const url = new URL(req.url, 'http://127.0.0.1');
  let m;
  if (req.method === 'GET' && (m = url.pathname.match(/^\/video\/([^/]+)\/config$/))) {
    const video = data.videos[m[1]];
    if (!video) return send(res, 404, { message: 'Video not found' });
    return send(res, 200, {
      video: { id: Number(m[1]), title: video.title, duration: video.duration },
      request: { files: { progressive: video.files.map((f) =>
        ({ profile: f.quality, quality: f.quality, width: f.width, height: f.height, mime: 'video/mp4', fps: 25, url: f.url })) } },
    });
  }
  if (req.method === 'GET' && (m = url.pathname.match(/^\/prod\/live\/([^/]+)$/))) {
    if (req.headers['x-api-key'] !== API_KEY) {
      return awsError(res, 403, 8003, 'Forbidden', 'The x-api-key header is missing or wrong.');
    }
    const event = data.events[m[1]];
    if (!event) {
      return awsError(res, 404, 5000, 'The live event was not found.', `No live event with id ${m[1]}.`);
    }
    if (Date.now() < event.start) {
      return awsError(res, 400, 10008, 'This live event has not started yet.',
        `The live event starts at ${new Date(event.start).toISOString()}.`);
    }
    return send(res, 200, { url: event.url });
  }
  send(res, 404, { message: 'Not found' });
}).listen(1338, '127.0.0.1', () => console.log('Vimeo stand-in on http://127.0.0.1:1338/'));
