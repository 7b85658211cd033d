// Stand-in for the e-mail service of Parse Server (its emailAdapter). Nothing is sent: each mail,
// e.g. the password reset mail, is written as a text file into the folder given as options.dir.
const fs = require('fs');
const path = require('path');

class FileMailAdapter {
  constructor(options) {
    this.dir = options.dir;
    fs.mkdirSync(this.dir, { recursive: true });
  }

  sendMail({ to, subject, text }) {
    const name = `${Date.now()}-${String(to).replace(/[^A-Za-z0-9@._-]/g, '_')}.txt`;
    const body = '# Mail written by stubs/mail-adapter.js, the local stand-in for sending e-mail.\n' +
      `To: ${to}\nSubject: ${subject}\n\n${text}\n`;
    fs.writeFileSync(path.join(this.dir, name), body);
    return Promise.resolve();
  }
}

module.exports = FileMailAdapter;
