#!/bin/bash
# Makes the assets (build/data.py), unzips the AARs' classes into the class output and links the app's resources
# with aapt (R classes, resources.ap_), then writes the test_config.properties through which Robolectric finds them.
set -e
T=${1:-target}
IP=${2:-127.0.0.1}
[ -d node_modules/quran-json ] || npm install --no-audit --no-fund
python3 build/data.py $T
mkdir -p $T/classes $T/generated-sources/r
for a in $T/aar/*.aar; do d=${a%.aar}; [ -d "$d" ] || unzip -qo "$a" -d "$d"; done
for d in $T/aar/*/; do
  for j in "$d"classes.jar "$d"libs/*.jar; do
    # the Kotlin module files stay: Kotlin finds the libraries' top-level functions through them
    [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*' >/dev/null 2>&1 && unzip -qo "$j" 'META-INF/*.kotlin_module' -d $T/classes 2>/dev/null || true
  done
done
sed -i "/android:lStar/d" $T/aar/*/res/values*/*.xml
sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' $T/aar/*/res/values*/*.xml
pk=(); res=()
for d in $T/aar/*/; do
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -d "$d/res" ] && res+=(-S "$d/res") && pk+=("$p")
done
extra=$(IFS=:; echo "${pk[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A $T/assets -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$extra"
# aapt 1 can't link android:lStar (API 31, dropped above), but androidx.core 1.8 reads its styleable index: give it
# back at its sorted place in ColorStateListItem (0x01010647 is android:lStar on the SDK that Robolectric runs).
python3 - $T/generated-sources/r <<'PY'
import pathlib, re, sys
for f in pathlib.Path(sys.argv[1]).rglob('R.java'):
    s = f.read_text()
    if 'ColorStateListItem_android_lStar' in s or 'int[] ColorStateListItem = {' not in s:
        continue
    s = re.sub(r'(int\[\] ColorStateListItem = \{\s*0x010101a5, 0x0101031f,)', r'\1 0x01010647,', s)
    s = re.sub(r'int ColorStateListItem_alpha = 2;', 'int ColorStateListItem_alpha = 3;\n        public static final int ColorStateListItem_android_lStar = 2;', s)
    s = re.sub(r'int ColorStateListItem_lStar = 3;', 'int ColorStateListItem_lStar = 4;', s)
    f.write_text(s)
PY
mkdir -p $T/test-classes/com/android/tools
T=$(cd $T && pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=com.talderix.hijrahapp
P
# the stand-in server's TLS key and the hosts file that points the app's hosts at it (stubs/server)
if [ ! -f $T/standin.p12 ]; then
  san=$(tr -s ' \n' '\n' < stubs/server/hosts.txt | grep . | sed 's/^/dns:/' | paste -sd,)
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin -ext "SAN=$san" \
    -storetype PKCS12 -keystore $T/standin.p12 -storepass standin -keypass standin 2>/dev/null
fi
echo "$IP $(tr -s ' \n' ' ' < stubs/server/hosts.txt)" > $T/hosts
