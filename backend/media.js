// Media files for the local backend, made here so nothing has to be downloaded:
// a WAV tone, a small MP4 (fragmented ISO BMFF with one 16-bit PCM audio track; there is no
// video encoder on this machine), an HLS playlist for the live stand-in, and solid-shape PNGs.
const fs = require('fs');
const path = require('path');
const zlib = require('zlib');

const RATE = 22050;

// Mono 16-bit little-endian PCM: a sine tone with short fades at both ends.
function tone(seconds, freq) {
  const n = Math.round(seconds * RATE);
  const pcm = Buffer.alloc(n * 2);
  const fade = RATE / 20;
  for (let i = 0; i < n; i++) {
    const env = Math.min(1, i / fade, (n - 1 - i) / fade);
    pcm.writeInt16LE(Math.round(Math.sin(2 * Math.PI * freq * i / RATE) * 12000 * env), i * 2);
  }
  return pcm;
}

function wav(seconds, freq) {
  const pcm = tone(seconds, freq);
  const h = Buffer.alloc(44);
  h.write('RIFF', 0); h.writeUInt32LE(36 + pcm.length, 4); h.write('WAVE', 8);
  h.write('fmt ', 12); h.writeUInt32LE(16, 16); h.writeUInt16LE(1, 20); h.writeUInt16LE(1, 22);
  h.writeUInt32LE(RATE, 24); h.writeUInt32LE(RATE * 2, 28); h.writeUInt16LE(2, 32); h.writeUInt16LE(16, 34);
  h.write('data', 36); h.writeUInt32LE(pcm.length, 40);
  return Buffer.concat([h, pcm]);
}

// ISO BMFF helpers: box(type, ...parts), fullBox adds version and flags.
function u32(v) { const b = Buffer.alloc(4); b.writeUInt32BE(v >>> 0); return b; }
function u16(v) { const b = Buffer.alloc(2); b.writeUInt16BE(v); return b; }
function box(type, ...parts) {
  const body = Buffer.concat(parts);
  return Buffer.concat([u32(8 + body.length), Buffer.from(type, 'ascii'), body]);
}
function fullBox(type, version, flags, ...parts) {
  return box(type, u32((version << 24) | flags), ...parts);
}
const MATRIX = Buffer.concat([0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000].map(u32));

function mp4(seconds, freq) {
  const pcm = tone(seconds, freq);
  const frames = pcm.length / 2;
  const perSample = 1024; // audio frames per MP4 sample
  const samples = Math.floor(frames / perSample);
  const data = pcm.subarray(0, samples * perSample * 2);
  const durationMs = Math.round(samples * perSample * 1000 / RATE);

  const ftyp = box('ftyp', Buffer.from('isom'), u32(0x200), Buffer.from('isomiso6mp41'));
  const sowt = box('sowt', Buffer.alloc(6), u16(1), // reserved, data_reference_index
    u16(0), u16(0), u32(0), u16(1), u16(16), u16(0), u16(0), u32(RATE << 16));
  const stbl = box('stbl',
    fullBox('stsd', 0, 0, u32(1), sowt),
    fullBox('stts', 0, 0, u32(0)),
    fullBox('stsc', 0, 0, u32(0)),
    fullBox('stsz', 0, 0, u32(0), u32(0)),
    fullBox('stco', 0, 0, u32(0)));
  const minf = box('minf',
    fullBox('smhd', 0, 0, u16(0), u16(0)),
    box('dinf', fullBox('dref', 0, 0, u32(1), fullBox('url ', 0, 1))),
    stbl);
  const mdia = box('mdia',
    fullBox('mdhd', 0, 0, u32(0), u32(0), u32(RATE), u32(0), u16(0x55c4), u16(0)),
    fullBox('hdlr', 0, 0, u32(0), Buffer.from('soun'), Buffer.alloc(12), Buffer.from('SoundHandler\0')),
    minf);
  const trak = box('trak',
    fullBox('tkhd', 0, 3, u32(0), u32(0), u32(1), u32(0), u32(0), Buffer.alloc(8),
      u16(0), u16(0), u16(0x100), u16(0), MATRIX, u32(0), u32(0)),
    mdia);
  const moov = box('moov',
    fullBox('mvhd', 0, 0, u32(0), u32(0), u32(1000), u32(0), u32(0x10000), u16(0x100),
      Buffer.alloc(10), MATRIX, Buffer.alloc(24), u32(2)),
    trak,
    box('mvex',
      fullBox('mehd', 0, 0, u32(durationMs)),
      fullBox('trex', 0, 0, u32(1), u32(1), u32(0), u32(0), u32(0))));

  // tfhd: default-base-is-moof, default duration, size and flags; trun: data offset only.
  const moofFor = (offset) => box('moof',
    fullBox('mfhd', 0, 0, u32(1)),
    box('traf',
      fullBox('tfhd', 0, 0x020000 | 0x08 | 0x10 | 0x20, u32(1), u32(perSample), u32(perSample * 2), u32(0x02000000)),
      fullBox('tfdt', 0, 0, u32(0)),
      fullBox('trun', 0, 0x01, u32(samples), u32(offset))));
  const moofSize = moofFor(0).length;
  const moof = moofFor(moofSize + 8);
  return Buffer.concat([ftyp, moov, moof, box('mdat', data)]);
}

const CRC_TABLE = Array.from({ length: 256 }, (_, n) => {
  let c = n;
  for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
  return c >>> 0;
});
function crc32(buf) {
  let c = 0xffffffff;
  for (const b of buf) c = CRC_TABLE[(c ^ b) & 0xff] ^ (c >>> 8);
  return (c ^ 0xffffffff) >>> 0;
}
function chunk(type, data) {
  const td = Buffer.concat([Buffer.from(type, 'ascii'), data]);
  return Buffer.concat([u32(data.length), td, u32(crc32(td))]);
}

// A filled circle of one colour ([r, g, b]) on a light grey ground.
function png(width, height, rgb) {
  const raw = Buffer.alloc((width * 3 + 1) * height);
  const cx = width / 2, cy = height / 2, r = Math.min(width, height) * 0.4;
  for (let y = 0; y < height; y++) {
    const row = y * (width * 3 + 1);
    for (let x = 0; x < width; x++) {
      const inside = (x - cx) ** 2 + (y - cy) ** 2 <= r * r;
      const c = inside ? rgb : [235, 235, 235];
      raw[row + 1 + x * 3] = c[0]; raw[row + 2 + x * 3] = c[1]; raw[row + 3 + x * 3] = c[2];
    }
  }
  const ihdr = Buffer.concat([u32(width), u32(height), Buffer.from([8, 2, 0, 0, 0])]);
  return Buffer.concat([Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
    chunk('IHDR', ihdr), chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0))]);
}

// Writes the served media files into dir.
function writeMedia(dir) {
  fs.mkdirSync(dir, { recursive: true });
  fs.writeFileSync(path.join(dir, 'concert.wav'), wav(3, 440));
  fs.writeFileSync(path.join(dir, 'video-sd.mp4'), mp4(3, 523.25));
  fs.writeFileSync(path.join(dir, 'video-hd.mp4'), mp4(3, 659.25));
  fs.writeFileSync(path.join(dir, 'live.m3u8'),
    '#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:3\n#EXT-X-MEDIA-SEQUENCE:0\n' +
    '#EXTINF:3.0,\nvideo-sd.mp4\n#EXT-X-ENDLIST\n');
}

module.exports = { writeMedia, png };
