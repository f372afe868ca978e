#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars, puts their
# classes into target/classes, and compiles src/main/res with their res into the resource apk that
# Robolectric reads (Debian's aapt 1). R.java of the first commit stays the app's R: public.xml,
# made here from R.java, pins each resource that res/ defines to R.java's number.
set -euo pipefail
T=target
rm -rf $T/aar $T/app-res $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r
S=() P=()
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qqo "$j" -d $T/classes -x 'META-INF/*'
  done
  if [ -d "$d/res" ]; then
    # aapt 1 rejects some aapt2 syntax
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" (name="android:)#<attr \1#g; s#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    S+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

cp -r src/main/res $T/app-res
{
  echo '<resources>'
  awk '/static final class/ {t=$5} /public static int/ {v=$6; sub(";", "", v); print t, $4, v}' \
      src/main/java/com/example/meshwardriver/R.java |
  while read -r t n v; do
    x=$n
    case $t in
      style) x=${n//_/.}; grep -rqs "name=\"$x\"" $T/app-res/values ;;
      color|string) grep -rqs "name=\"$x\"" $T/app-res/values ;;
      id) grep -rqs "@+id/$n\"" $T/app-res && echo "  <item type=\"id\" name=\"$n\"/>" ;;
      *) compgen -G "$T/app-res/$t*/$n.*" > /dev/null ;;
    esac && echo "  <public type=\"$t\" name=\"$x\" id=\"$v\"/>" || true
  done
  echo '</resources>'
} > $T/app-res/values/public.xml

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S $T/app-res "${S[@]}" \
  -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${P[*]}")" -F $T/meshwardriver.apk
rm $T/generated-sources/r/com/example/meshwardriver/R.java
