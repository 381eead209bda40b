#!/usr/bin/env bash
# FireSlip Broadcaster here: `bash run.sh test` builds and runs the tests; `bash run.sh app SERVER_URL STREAM_KEY`
# starts the app in its host. Both install what is missing and start the RTMP server and the backend stub.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
API_PORT=8090
API=http://127.0.0.1:$API_PORT

# The androidx/Compose AARs, taken without their POMs (build-notes): classes into target/classes, res into aapt.
AARS="androidx.compose.ui:ui-android:1.12.1
androidx.compose.ui:ui-graphics-android:1.12.1
androidx.compose.ui:ui-text-android:1.12.1
androidx.compose.ui:ui-unit-android:1.12.1
androidx.compose.ui:ui-util-android:1.12.1
androidx.compose.ui:ui-geometry-android:1.12.1
androidx.compose.runtime:runtime-android:1.12.1
androidx.compose.runtime:runtime-annotation-android:1.12.1
androidx.compose.runtime:runtime-saveable-android:1.12.1
androidx.compose.runtime:runtime-retain-android:1.12.1
androidx.compose.foundation:foundation-android:1.12.1
androidx.compose.foundation:foundation-layout-android:1.12.1
androidx.compose.animation:animation-android:1.12.1
androidx.compose.animation:animation-core-android:1.12.1
androidx.compose.material:material-ripple-android:1.12.1
androidx.compose.material3:material3-android:1.5.0
androidx.compose.material3:material3-ripple-android:1.5.0
androidx.graphics:graphics-path:1.0.1
androidx.graphics:graphics-shapes-android:1.0.1
androidx.activity:activity:1.12.4
androidx.activity:activity-ktx:1.12.4
androidx.activity:activity-compose:1.12.4
androidx.navigationevent:navigationevent-android:1.0.2
androidx.navigationevent:navigationevent-compose-android:1.0.2
androidx.lifecycle:lifecycle-runtime-android:2.9.4
androidx.lifecycle:lifecycle-runtime-ktx-android:2.9.4
androidx.lifecycle:lifecycle-runtime-compose-android:2.9.4
androidx.lifecycle:lifecycle-viewmodel-android:2.9.4
androidx.lifecycle:lifecycle-viewmodel-savedstate-android:2.9.4
androidx.lifecycle:lifecycle-livedata-core:2.9.4
androidx.savedstate:savedstate-android:1.3.3
androidx.savedstate:savedstate-compose-android:1.3.3
androidx.core:core:1.16.0
androidx.core:core-ktx:1.16.0
androidx.core:core-viewtree:1.0.0
androidx.arch.core:core-runtime:2.2.0
androidx.annotation:annotation-experimental:1.4.1
androidx.versionedparcelable:versionedparcelable:1.1.1
androidx.interpolator:interpolator:1.0.0
androidx.customview:customview-poolingcontainer:1.0.0
androidx.emoji2:emoji2:1.2.0
androidx.autofill:autofill:1.0.0
androidx.tracing:tracing:1.2.0
androidx.window:window:1.5.0
androidx.compose.ui:ui-test-android:1.12.1
androidx.compose.ui:ui-test-junit4-android:1.12.1
androidx.test:core:1.7.0
androidx.test:monitor:1.8.0
androidx.test:runner:1.7.0
androidx.test.ext:junit:1.3.0
androidx.test.espresso:espresso-core:3.7.0
androidx.test.espresso:espresso-idling-resource:3.7.0"

install() {
  command -v aapt >/dev/null && command -v unzip >/dev/null && command -v nginx >/dev/null && [ -f /usr/lib/nginx/modules/ngx_rtmp_module.so ] &&
    [ -f /usr/share/android-framework-res/framework-res.apk ] && return
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q unzip aapt android-framework-res nginx-light libnginx-mod-rtmp
}

# Called by the pom before compiling: AAR classes, the library R classes, and the resource apk for Robolectric.
res() {
  local args=() pkgs="" a g n v d
  mkdir -p "$T/dependency" "$T/aar" "$T/gen" "$T/assets" "$T/classes/com/android/tools"
  for a in $AARS; do
    IFS=: read -r g n v <<<"$a"
    d=$T/aar/$g.$n
    if [ ! -d "$d" ]; then
      [ -f "$T/dependency/$n-$v.aar" ] || mvn -B -q dependency:copy -Dartifact="$a:aar" -DoutputDirectory="$T/dependency"
      unzip -qo "$T/dependency/$n-$v.aar" -d "$d"
      unzip -qo "$d/classes.jar" -d "$T/classes"
      rm -rf "$d"/res/*-v3[0-9]
      [ ! -d "$d/res" ] || find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
    fi
    [ ! -d "$d/res" ] || args+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  done
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_" -J "$T/gen" --extra-packages "${pkgs#:}"
  rm "$T/gen/com/example/fireslipbroadcaster/R.java"   # the app's R is src/main/java/.../R.java
  find "$T/gen" -name R.java -print0 | xargs -0 javac -nowarn -d "$T/classes"
  printf '%s\n' "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" "android_resource_apk=$T/resources.ap_" \
    "android_merged_assets=$T/assets" "android_custom_package=com.example.fireslipbroadcaster" \
    > "$T/classes/com/android/tools/test_config.properties"
}

# The RTMP server (nginx-rtmp, stubs/nginx.conf) and the backend stub, stopped again when the script ends.
services() {
  mkdir -p "$T/nginx/logs"
  nginx -p "$T/nginx" -c "$PWD/stubs/nginx.conf"
  java stubs/BackendStub.java $API_PORT & echo $! > "$T/backend.pid"
  trap 'nginx -p "$T/nginx" -c "$PWD/stubs/nginx.conf" -s stop; kill $(cat "$T/backend.pid")' EXIT
  for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/$API_PORT) 2>/dev/null && return; sleep 0.2; done
  echo "backend stub did not start" >&2; exit 1
}

case "${1:-}" in
  res) res ;;
  test) install; services; mvn -B test -Dfireslip.api=$API ;;
  app) [ $# -eq 3 ] || { echo "usage: $0 app SERVER_URL STREAM_KEY" >&2; exit 2; }
    install; services
    mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dfireslip.api=$API -Dapp.server="$2" -Dapp.key="$3" ;;
  *) echo "usage: $0 test | app SERVER_URL STREAM_KEY" >&2; exit 2 ;;
esac
