#!/bin/sh
# Makes the placeholder media of the station stand-in's data set (stubs/server/data) on this
# machine: plain solid PNGs, and short spoken clips (espeak-ng, lame; videos with ffmpeg) - mono,
# 16 kHz, 16 kbit/s, a second or two each. Needs: apt-get install -y espeak-ng sox lame ffmpeg
set -e
cd "$(dirname "$0")/data"
mkdir -p images/menu media
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT

# png FILE WIDTH HEIGHT RRGGBB
png() {
  python3 - "$@" <<'EOF'
import struct, sys, zlib
path, w, h, rgb = sys.argv[1], int(sys.argv[2]), int(sys.argv[3]), bytes.fromhex(sys.argv[4])
rows = b''.join(b'\x00' + rgb * w for _ in range(h))
def chunk(kind, body):
    return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
with open(path, 'wb') as f:
    f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))
EOF
}

# speak FILE.mp3 "TEXT"
speak() {
  espeak-ng -v en-us -s 165 -w "$tmp/s.wav" "$2"
  lame --quiet -t -m m --resample 16 -b 16 "$tmp/s.wav" "$1"
}

# video FILE.mp4 RRGGBB "TEXT"
video() {
  espeak-ng -v en-us -s 165 -w "$tmp/v.wav" "$3"
  ffmpeg -loglevel error -y -f lavfi -i "color=c=0x$2:s=96x96:r=5" -i "$tmp/v.wav" -shortest \
    -c:v libx264 -preset veryslow -crf 45 -pix_fmt yuv420p -c:a aac -b:a 16k -ac 1 -ar 16000 \
    -movflags +faststart "$1"
}

png images/splash.png 180 320 0d2b4e
png images/logo.png 128 128 e8a317
png images/icon.png 96 96 e8a317
png images/nocover.png 128 128 8a8f99
png images/list_bg.png 180 320 1c2833
png images/main_bg.png 180 320 f4f6f7
png images/nav_bg.png 180 60 212f3d
png images/weather_en.png 96 96 2e86c1
png images/weather_pressed.png 96 96 1b4f72
png images/traffic_en.png 96 96 d35400
png images/traffic_pressed.png 96 96 873600
png images/station1.png 96 96 e8a317
png images/station2.png 96 96 7d3c98
png images/podcast_morning.png 128 128 c0392b
png images/podcast_sports.png 128 128 27ae60
png images/podcast_video.png 128 128 2874a6
png images/cover1.png 128 128 a93226
png images/cover2.png 128 128 1e8449
png images/cover3.png 128 128 b7950b
png images/cover4.png 128 128 6c3483
png images/cover5.png 128 128 117a65
png images/slider1.png 180 100 943126
png images/slider2.png 180 100 1a5276
png images/slider3.png 180 100 0b5345
png images/cell1.png 160 90 cb4335
png images/cell2.png 160 90 2e86c1
png images/cell3.png 160 90 28b463
png images/cell4.png 160 90 d68910
png images/web1.png 160 90 5b2c6f
png images/web2.png 160 90 0e6251
png images/rss1.png 120 90 7b241c
png images/rss2.png 120 90 154360
png images/rss3.png 120 90 7d6608
png images/youtube1.png 160 90 b03a2e
png images/youtube2.png 160 90 641e16
png images/block_title.png 180 30 0d2b4e
png images/weather_sun.png 64 64 f4d03f
png images/traffic_map.png 160 90 a6acaf
for item in playlist mostplayed podcasts videos youtube schedule twitter facebook instagram pinterest \
    website alarm stations exit callstation smsstation textstation openmenu carmode weather share \
    downloads nielsen rss recordmessage traffic settings help custom shareapp; do
  color=$(printf '%s' "$item" | md5sum | cut -c1-6)
  png "images/menu/$item.png" 64 64 "$color"
done

speak media/live.mp3 "K Zen F M. Live."
speak media/preroll.mp3 "A word from our sponsor."
speak media/breaking.mp3 "Breaking news from the newsroom."
speak media/weather_austin.mp3 "Austin: sunny today, twenty degrees."
speak media/weather_dallas.mp3 "Dallas: cloudy, eighteen degrees."
speak media/weather_new_york.mp3 "New York: light rain, fifteen degrees."
speak media/traffic1.mp3 "Traffic is light downtown."
speak media/traffic2.mp3 "Slow traffic on the bridge."
speak media/alarm_intro.mp3 "Good morning. Time to wake up."
speak media/episode1.mp3 "Episode one."
speak media/episode2.mp3 "Episode two."
speak media/episode3.mp3 "Episode three."
speak media/slider1.mp3 "The morning show."
speak media/slider2.mp3 "The sports hour."
speak media/slider3.mp3 "The evening talk."
sox -n -r 16000 -c 1 "$tmp/beep.wav" synth 0.4 sine 880 synth 0.4 sine 880 vol 0.5 pad 0 0.2 repeat 1
lame --quiet -t -m m -b 16 "$tmp/beep.wav" media/alarm.mp3
video media/video1.mp4 2874a6 "Video episode one."
video media/video2.mp4 1e8449 "Video episode two."
