// Builds the YouTube IFrame player in #player and reports its events to the ObsarenPlayer bridge.
function installYouTube(config) {
  var player = null, visible = false, held = false, sent = false;
  function send(kind, value) { ObsarenPlayer.event(config.nonce, kind, Math.round(value || 0)); }
  function sound(muted) {
    send('muted', muted ? 1 : 0);
    send('volume', player.getVolume());
  }
  function run() {
    if (!player) return;
    if (visible && !held) player.playVideo(); else player.pauseVideo();
  }
  window.setObsarenVisible = function (shown) { visible = !!shown; run(); };
  window.commandObsaren = function (name) {
    if (!player) return;
    if (name == 'sound') {
      var muted = !player.isMuted();
      if (muted) player.mute(); else player.unMute();
      send('sound', muted ? 0 : 1);
      sound(muted);
      return;
    }
    var state = player.getPlayerState();
    held = name == 'toggle' && (state == 1 || state == 3);
    run();
  };
  window.onYouTubeIframeAPIReady = function () {
    new YT.Player('player', {
      videoId: config.id,
      host: 'https://www.youtube.com',
      playerVars: {
        autoplay: 0, controls: 1, playsinline: 1, rel: 0, fs: 1, iv_load_policy: 3,
        mute: config.soundOn ? 0 : 1, enablejsapi: 1, origin: config.origin
      },
      events: {
        onReady: function (e) {
          player = e.target;
          if (config.soundOn) player.unMute(); else player.mute();
          send('ready', 0);
          sound(!config.soundOn);
        },
        onStateChange: function (e) {
          send('state', e.data);
          if (e.data == 1 && !sent && player.getDuration() > 0) {
            sent = true;
            send('duration', player.getDuration() * 1000);
          }
        },
        onError: function (e) { send('error', e.data); },
        onAutoplayBlocked: function () { send('blocked', 0); }
      }
    });
  };
  var api = document.createElement('script');
  api.src = 'https://www.youtube.com/iframe_api';
  api.onerror = function () { send('blocked', 0); };
  document.head.appendChild(api);
}
