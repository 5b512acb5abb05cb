#!/usr/bin/env bash
# Runs in generate-sources (after maven-dependency-plugin copied every aar into target/aars/{main,test}/).
#  1. puts each aar's classes.jar (and libs/*.jar) into target/classes (main aars) or target/test-classes (test-only aars)
#  2. runs Debian's aapt (aapt1) over app res + every aar's res -> R.java for every library package + resources.apk
#  3. deletes aapt's copies of the R classes that are hand-written in src/main/java
set -euo pipefail
BASE="${1:-.}"
cd "$BASE"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/aapt
APK=$T/aapt/resources.apk
HANDWRITTEN_R=(com/jallario/scanner/R.java androidx/lifecycle/runtime/R.java)

mkdir -p $T/classes $T/test-classes $T/aapt
rm -rf "$GEN"; mkdir -p "$GEN"

# 0. unzip the aars copied by maven-dependency-plugin (it has no unarchiver for .aar)
for scope in main test; do
  for aar in $T/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d="${aar%.aar}"
    [ -d "$d" ] && [ "$d" -nt "$aar" ] || { rm -rf "$d"; unzip -qo "$aar" -d "$d"; }
  done
done

# 1. aar classes
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  [ -d $T/aars/$scope ] || continue
  while IFS= read -r -d '' cj; do
    unzip -qo "$cj" -d "$dest"
  done < <(find $T/aars/$scope \( -name classes.jar -o -path '*/libs/*.jar' \) -print0 | sort -z)
done

# 2. resources: app res first (wins), then every aar's res as overlay
RES_ARGS=(-S src/main/res)
PKGS=()
while IFS= read -r -d '' mf; do
  d=$(dirname "$mf")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$mf" | head -1)
  [ -n "$pkg" ] && PKGS+=("$pkg")   # R for every aar package (its code may use R of dependencies' res)
  [ -d "$d/res" ] || continue
  # aapt1 only knows framework attrs up to API 29 (framework-res.apk of Debian); drop refs to newer ones
  # aapt1 does not know the aapt2-only <id name=".."/> tag: rewrite it as <item type="id" name=".."/>
  grep -rlE 'name="android:lStar"|<id name=' "$d/res" 2>/dev/null | xargs -r sed -i -E \
      -e '/<attr name="android:lStar"\/>/d' \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' || true
  RES_ARGS+=(-S "$d/res")
done < <(find $T/aars -name AndroidManifest.xml -print0 | sort -z)
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx 'androidx.lifecycle.runtime' | paste -sd: -)

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" \
  --extra-packages "$EXTRA" \
  -J "$GEN" -F "$APK"

# 3. the hand-written R classes must be the ones compiled
for r in "${HANDWRITTEN_R[@]}"; do rm -f "$GEN/$r"; done
echo "aapt: $(( ${#RES_ARGS[@]} / 2 )) res dirs, R for: $EXTRA" > $T/aapt/summary.txt
