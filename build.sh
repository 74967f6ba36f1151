#!/bin/bash
# Run by Maven (generate-sources) from the project's root. Unpacks the AARs that Maven copied to
# target/aar, puts their classes on the class path, compiles the app's resources and theirs with
# Debian's aapt into R classes and target/app.ap_, and writes Robolectric's test config. It also
# makes what the tests and the start need to reach the drugs API stand-in: its key, a trust store
# for its certificate and a hosts file naming drugs-api.example at 127.0.0.1.
set -euo pipefail
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=()
packages=()
for aar in $T/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d $T/classes; fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $T/app.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.study.emtstuff
EOF
echo "127.0.0.1 drugs-api.example" > $T/hosts
if [ ! -f $T/truststore.p12 ]; then
    keytool -genkeypair -alias drugs-api -keyalg RSA -dname CN=drugs-api.example \
        -ext SAN=dns:drugs-api.example -validity 3650 -keystore $T/drugs-api.p12 -storepass changeit
    keytool -exportcert -rfc -alias drugs-api -keystore $T/drugs-api.p12 -storepass changeit \
        -file $T/drugs-api.crt
    keytool -importcert -noprompt -alias drugs-api -file $T/drugs-api.crt \
        -keystore $T/truststore.p12 -storepass changeit
fi
