#!/usr/bin/env bash
# Run by Maven at generate-sources: puts the AARs' classes on the class path and links the app's
# resources with theirs, so that Robolectric gets a manifest, a resource table and androidx R classes.
set -e
t=target; fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/gen
res=() pkgs=()
for aar in $t/aars/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"; unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] || continue
  # aapt 1 reads neither <id name=...> nor the android:lStar attribute of newer libraries
  find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
    -e 's/<id name=/<item type="id" name=/g' \
    -e 's/"android:lStar"/"android_lStar" format="float"/g' {} +
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f --auto-add-overlay -I $fw -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -F $t/app.ap_ -m -J $t/gen --custom-package "${pkgs[0]}" ${extra:+--extra-packages "$extra"}
javac -nowarn -d $t/classes $(find $t/gen -name '*.java')
