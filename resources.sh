#!/bin/bash
# Run by Maven: unpacks the AARs in target/aar into target/classes, packages their resources with
# the app's into target/resources.ap_ (Robolectric loads it) and compiles their R classes.
set -e
cd target
mkdir -p classes gen
res=() packages=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  mkdir -p "$dir" && (cd "$dir" && jar xf "../${aar#aar/}")
  (cd classes && jar xf "../$dir/classes.jar")
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ -J gen \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The checked-in R.java is the app's R.
rm -r gen/com/ellemex
javac -nowarn -d classes $(find gen -name R.java)
