#!/usr/bin/env bash
# Starts the player here: mosquitto on 127.0.0.1:1883, the stand-in management server (stubs/server) on
# https://127.0.0.1:443, then the app under Robolectric (src/test/kotlin/pt/iservices/ismedia/PlayerLauncher.kt)
# for the given seconds; stops what it started when done.
#   bash stubs/start.sh <seconds> [keys]      e.g.  bash stubs/start.sh 120 20:DPAD_LEFT,21:DPAD_CENTER
# Screenshots: $BUILD_DIR/launch/*.png (BUILD_DIR defaults to target). Output of the stand-in and mosquitto:
# $BUILD_DIR/launch/standin.log, mosquitto.log (the stand-in's lines are also shown live).
# Extra settings in LAUNCH_OPTS, e.g. LAUNCH_OPTS="-Dlaunch.logcat=true -Dlaunch.keep=true" (see PlayerLauncher.kt);
# STANDIN=off runs the player without the stand-in (offline: with -Dlaunch.keep=true it replays its caches).
set -u
cd "$(dirname "$0")/.."
SECONDS_TO_RUN="${1:-60}"
KEYS="${2:-}"
BUILD_DIR="${BUILD_DIR:-target}"
case "$BUILD_DIR" in /*) ;; *) BUILD_DIR="$PWD/$BUILD_DIR" ;; esac
OUT="$BUILD_DIR/launch"
mkdir -p "$OUT"
PIDS=()
cleanup() {
  for pid in "${PIDS[@]}"; do kill "$pid" 2>/dev/null; done
  for pid in "${PIDS[@]}"; do wait "$pid" 2>/dev/null; done
}
trap cleanup EXIT INT TERM

if command -v mosquitto >/dev/null; then
  mosquitto -p 1883 >"$OUT/mosquitto.log" 2>&1 &
  PIDS+=($!)
  echo "mosquitto started on 127.0.0.1:1883 (pid $!)"
else
  echo "mosquitto not found (apt-get install mosquitto mosquitto-clients): the player runs without MQTT"
fi

: >"$OUT/standin.log"
if [ "${STANDIN:-on}" = off ]; then
  echo "STANDIN=off: no management server (the player finds no server: offline)"
else
  java stubs/server/StandInServer.java stubs >>"$OUT/standin.log" 2>&1 &
  PIDS+=($!)
  STANDIN_PID=$!
  tail -n +1 -f "$OUT/standin.log" &
  PIDS+=($!)
  for i in $(seq 1 400); do
    grep -q 'Stand-in management server on' "$OUT/standin.log" && break
    if ! kill -0 "$STANDIN_PID" 2>/dev/null; then echo "the stand-in did not start"; exit 1; fi
    sleep 0.5
  done
fi

# Robolectric's native graphics read FileDescriptor.fd when decoding image files
export JDK_JAVA_OPTIONS="${JDK_JAVA_OPTIONS:-} --add-opens=java.base/java.io=ALL-UNNAMED"
mvn -B -o test -Dbuild.dir="$BUILD_DIR" -Dtest=PlayerLauncher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dlaunch.seconds="$SECONDS_TO_RUN" -Dlaunch.keys="$KEYS" -Dlaunch.out="$OUT" ${LAUNCH_OPTS:-} \
  | grep -v '^\[INFO\] \(Download\|---\)'
RC=${PIPESTATUS[0]}
echo "Screenshots: $OUT"
exit "$RC"
