#!/usr/bin/env bash
# Test material for the app's updates, in target/updates (made once, never committed):
# - the HTTPS key of updates.example for the stand-in server (server.p12), the trust store holding
#   its certificate (trust.p12) and the hosts file that sends updates.example to this machine;
# - small APKs built with aapt and signed with jarsigner: installed.apk (the installed app, V1),
#   and one folder per offer the server can serve: newer/ (V2, same signer), other/ (V2, another
#   signer), same/ (V1).
set -euo pipefail
framework_res=$1
cd "$(dirname "$0")/.."
u=target/updates
[ -f "$u/done" ] && exit 0
rm -rf "$u" && mkdir -p "$u/newer" "$u/other" "$u/same"
pass=changeit

keytool -genkeypair -keystore "$u/server.p12" -storepass $pass -alias server -keyalg RSA -validity 3650 \
    -dname CN=updates.example -ext SAN=dns:updates.example
keytool -exportcert -keystore "$u/server.p12" -storepass $pass -alias server -file "$u/server.cer"
keytool -importcert -noprompt -keystore "$u/trust.p12" -storepass $pass -alias updates -file "$u/server.cer"
echo "127.0.0.1 localhost updates.example" > "$u/hosts"

for who in app other; do
    keytool -genkeypair -keystore "$u/signers.p12" -storepass $pass -alias $who -keyalg RSA -validity 3650 \
        -dname "CN=Switch-Me $who"
done

apk() { # out, versionCode, signer
    local dir
    dir=$(mktemp -d)
    cat > "$dir/AndroidManifest.xml" <<EOF
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.welsara.switchme"
    android:versionCode="$2" android:versionName="$2.0"><application /></manifest>
EOF
    aapt package -f -M "$dir/AndroidManifest.xml" -I "$framework_res" -F "$1"
    jarsigner -keystore "$u/signers.p12" -storepass $pass -digestalg SHA-256 -sigalg SHA256withRSA "$1" $3 > /dev/null
    rm -rf "$dir"
}
apk "$u/installed.apk" 1 app
apk "$u/newer/Switch-Me-V2.apk" 2 app
apk "$u/other/Switch-Me-V2.apk" 2 other
apk "$u/same/Switch-Me-V1.apk" 1 app
touch "$u/done"
