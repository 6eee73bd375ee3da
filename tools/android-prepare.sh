#!/usr/bin/env bash
# Android build step for plain Maven; run by exec-maven-plugin in the generate-sources phase.
#   android-prepare.sh <project basedir> <build directory>
# In : target/android/aars/{main,test}/*.aar  (copied there by maven-dependency-plugin)
#      src/main/AndroidManifest.xml, src/main/res/, src/main/assets/ (optional)
# Out: target/classes       <- classes.jar + libs/*.jar of every compile/runtime AAR
#      target/test-classes  <- the same for test-only AARs (androidx.test:monitor, ...)
#      target/generated-sources/aapt/**/R.java  (app package, $EXTRA_PACKAGES, each AAR package with resources)
#      target/android/resources.ap_              (compiled resources + manifest, read by Robolectric)
# Needs: Debian packages aapt and android-framework-res (override with $AAPT / $FRAMEWORK_RES).
set -euo pipefail

BASE=${1:?basedir}
TARGET=${2:?build directory}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
EXTRA_PACKAGES=${EXTRA_PACKAGES:-}
CLASSES_ONLY_AARS=${CLASSES_ONLY_AARS:-}

MANIFEST=$BASE/src/main/AndroidManifest.xml
RES=$BASE/src/main/res
ASSETS=$BASE/src/main/assets
OUT=$TARGET/android
GEN=$TARGET/generated-sources/aapt
STAMP=$OUT/prepare.stamp

if ! command -v "$AAPT" >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "android-prepare: needs '$AAPT' and $FRAMEWORK_RES -" \
       "install them with: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

# Which AARs Maven resolved this time (maven-clean-plugin empties target/android/aars first).
AAR_SET=$(cd "$OUT/aars" && ls -1 main test 2>/dev/null || true; echo "$EXTRA_PACKAGES $CLASSES_ONLY_AARS")

# Up to date: same AAR set, no input newer than the stamp, outputs still there.
if [ -f "$STAMP" ] && [ "$AAR_SET" = "$(cat "$STAMP")" ] && [ -f "$OUT/resources.ap_" ] &&
   [ -d "$GEN" ] && [ -f "$TARGET/classes/.aar-classes" ] && [ -f "$TARGET/test-classes/.aar-classes" ] &&
   [ -z "$(find "$MANIFEST" "$RES" "$0" $([ -d "$ASSETS" ] && echo "$ASSETS") -newer "$STAMP" -print -quit)" ]; then
  echo "android-prepare: up to date"
  exit 0
fi

# A different AAR set: classes of removed/old AARs must not linger in the class directories.
if [ -f "$STAMP" ] && [ "$AAR_SET" != "$(cat "$STAMP")" ]; then
  echo "android-prepare: AAR set changed, emptying target/classes and target/test-classes"
  rm -rf "$TARGET/classes" "$TARGET/test-classes"
fi
rm -rf "$OUT/x" "$GEN" "$STAMP"
mkdir -p "$OUT/x" "$GEN" "$TARGET/classes" "$TARGET/test-classes"

# 1. Unpack the AARs; their classes.jar and libs/*.jar go onto the class path.
unpack() {  # $1 = main|test, $2 = class directory
  local aar name d jar
  for aar in "$OUT/aars/$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ "$1" = test ] && [ -e "$OUT/aars/main/$name.aar" ] && continue
    d=$OUT/x/$1/$name
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
  done
  return 0
}
unpack main "$TARGET/classes"
unpack test "$TARGET/test-classes"
touch "$TARGET/classes/.aar-classes" "$TARGET/test-classes/.aar-classes"

# 2. The AARs' res/ is written for AAPT2 and a newer framework; three rewrites make aapt 1 with
#    the API 29 framework-res.apk accept it (see the README).
RES_ARGS=()
PACKAGES=()
[ -n "$EXTRA_PACKAGES" ] && IFS=: read -r -a PACKAGES <<< "$EXTRA_PACKAGES"
for d in "$OUT"/x/main/*; do
  # AARs listed in CLASSES_ONLY_AARS (group.artifact, space-separated) give only their classes:
  # the old support library's resources clash with AndroidX's, and their code used here needs none.
  case " $CLASSES_ONLY_AARS " in *" $(basename "$d" | sed -E 's/-[0-9][^-]*$//') "*) continue ;; esac
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g'
    RES_ARGS+=(-S "$d/res")
  fi
  # an R class for each library that has resources (library code reads its own <package>.R)
  if [ -s "$d/R.txt" ]; then
    PACKAGES+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done

# 3. aapt: R.java for the app and library packages, and the resource APK for Robolectric.
ARGS=(package -f -m --auto-add-overlay
      -M "$MANIFEST" -I "$FRAMEWORK_RES"
      -S "$RES" "${RES_ARGS[@]}"
      -J "$GEN" -F "$OUT/resources.ap_")
[ -d "$ASSETS" ] && ARGS+=(-A "$ASSETS")
[ ${#PACKAGES[@]} -gt 0 ] && ARGS+=(--extra-packages "$(IFS=:; echo "${PACKAGES[*]}")")
"$AAPT" "${ARGS[@]}"

printf '%s' "$AAR_SET" > "$STAMP"
echo "android-prepare: $(ls "$OUT/x/main" | wc -l) main AARs, $(ls "$OUT/x/test" 2>/dev/null | wc -l)" \
     "test-only AARs, R for ${#PACKAGES[@]} extra packages, resources.ap_ $(du -k "$OUT/resources.ap_" | cut -f1) KiB"
