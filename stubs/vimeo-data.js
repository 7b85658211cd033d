// Data of the Vimeo stand-in (stubs/vimeo-server.js): the videos its player-config API knows and
// the live events its live API knows. Start times are relative to `base` (ms), the time run.sh
// started the backend; backend/sample-data.js makes the matching live Concert rows from the same
// table. 124747 is the video id VimeoLiveViewModel.loadVideoUrl asks for.
const MEDIA = 'http://127.0.0.1:1337/media/';
const MIN = 60 * 1000;

// Start of a live event later today (or in two hours if today has too little left), and start of
// one that began earlier today (or 30 minutes ago, just after midnight). Local time of this machine.
function laterToday(base) {
  const end = new Date(base); end.setHours(23, 59, 0, 0);
  const t = Math.min(base + 120 * MIN, end.getTime() - 10 * MIN);
  return t > base + 5 * MIN ? t : base + 120 * MIN;
}
function earlierToday(base) {
  const start = new Date(base); start.setHours(0, 2, 0, 0);
  const t = Math.max(base - 30 * MIN, start.getTime());
  return t < base - MIN ? t : base - 30 * MIN;
}

module.exports = function vimeoData(base) {
  return {
    videos: {
      '124747': { title: 'Orchestra trailer', duration: 3, files: [
        { quality: '360p', width: 640, height: 360, url: MEDIA + 'video-sd.mp4' },
        { quality: '720p', width: 1280, height: 720, url: MEDIA + 'video-hd.mp4' }] },
      '2001': { title: 'Rehearsal', duration: 3, files: [
        { quality: '360p', width: 640, height: 360, url: MEDIA + 'video-sd.mp4' }] },
    },
    events: {
      // not started yet: the live API answers error 10008
      '1001': { title: 'Live: Evening Symphony', start: laterToday(base), url: MEDIA + 'live.m3u8' },
      // started: the live API answers its url
      '1002': { title: 'Live: Matinee', start: earlierToday(base), url: MEDIA + 'live.m3u8' },
    },
  };
};
