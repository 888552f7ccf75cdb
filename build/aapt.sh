#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven copied to target/aar, puts their classes on the class path
# and makes R and the resources APK with Debian's aapt (see ../shared/NOTES.md, "Build facts").
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
t=$(realpath -m "${2:-target}")
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/aar/x
res_args=() packages=()
ids=$t/aar/x/ids/values/ids.xml
mkdir -p "$(dirname $ids)"
for aar in $t/aar/main/*.aar; do
  name=$(basename "$aar" .aar); dir=$t/aar/x/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "$(realpath "../../main/$name.aar")")
    if [ -d "$dir/res" ]; then
      # aapt1 reads neither <id name=".."/> nor a format on an android: attribute inside declare-styleable
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
    fi
  fi
  [ -f "$dir/classes.jar" ] && (cd $t/classes && jar xf "$(realpath "../aar/x/$name/classes.jar")")
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# material refers forward to ids with @id/: declare every @+id of the AARs
{
  echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  cat $t/aar/x/*/res/layout*/*.xml 2>/dev/null | grep -oE '@\+id/[A-Za-z0-9_]+' | sed 's#@+id/##' | sort -u \
    | sed 's#.*#<item type="id" name="&"/>#'
  echo '</resources>'
} > $ids
for aar in $t/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  [ -f "$t/aar/main/$name.aar" ] && continue
  dir=$t/aar/x/test-$name; mkdir -p "$dir"
  (cd "$dir" && jar xf "$(realpath "../../test/$name.aar")")
  [ -f "$dir/classes.jar" ] && (cd $t/test-classes && jar xf "$(realpath "../aar/x/test-$name/classes.jar")")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res_args[@]}" -S $t/aar/x/ids "${assets[@]}" \
  ${extra:+--extra-packages "$extra"} -J $t/generated-sources/r -F $t/resources.apk
