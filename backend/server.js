// Local backend of the app: Parse Server on http://127.0.0.1:1337/parse (PostgreSQL) and the
// media files on http://127.0.0.1:1337/media/<name>. Started by backend/run.sh.
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const FileMailAdapter = require('../stubs/mail-adapter.js');
const { writeMedia } = require('./media.js');

const root = path.resolve(__dirname, '..');
const runDir = path.join(root, 'target', 'backend');
const mediaDir = path.join(runDir, 'media');

async function main() {
  writeMedia(mediaDir);
  // The files adapter keeps uploads under <cwd>/files (and the logger writes <cwd>/logs).
  process.chdir(runDir);

  const server = new ParseServer({
    appId: 'se.kh.play',
    clientKey: 'local-client-key',
    masterKey: 'local-master-key',
    databaseURI: 'postgres://play:play@127.0.0.1:5432/play',
    serverURL: 'http://127.0.0.1:1337/parse',
    publicServerURL: 'http://127.0.0.1:1337/parse',
    appName: 'Play (local)',
    filesAdapter: new FSFilesAdapter(),
    emailAdapter: new FileMailAdapter({ dir: path.join(root, 'target', 'mail') }),
    // A reset for an address no user has is answered with an error (the app shows it), not a silent success.
    passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
  });
  await server.start();

  const app = express();
  app.use('/media', express.static(mediaDir));
  app.use('/parse', server.app);
  app.listen(1337, '127.0.0.1', () => console.log('Parse Server on http://127.0.0.1:1337/parse'));
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
