#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): AAR classes onto the class path,
# resources linked by Debian's aapt into com.sdk.R and the androidx R classes, the test
# config Robolectric reads, and the native stand-ins under stubs/native built with gcc.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

# 1. AAR classes: main AARs into target/classes, Robolectric's own (androidx.test) into test-classes.
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aar-res"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aars/$name"
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  case "$name" in
    monitor*|espresso*) out="$target/test-classes" ;;
    *) out="$target/classes" ;;
  esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  [ "$out" = "$target/classes" ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 10 rejects <id name="x"/> in values: rewrite as <item type="id" name="x"/>.
    rm -rf "$target/aar-res/$name"; cp -r "$dir/res" "$target/aar-res/$name"
    find "$target/aar-res/$name" -path '*values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]+)"\s*>[^<]*</id>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$target/aar-res/$name")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# 2. Forms (src/main/forms: layouts, drawables) built into layouts.apk and drawables.apk under
#    conffiles of the merged assets (src/main/assets plus these), where AssetCopier finds them.
merged="$target/merged-assets"
rm -rf "$merged"; mkdir -p "$merged"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$merged/"
mkdir -p "$merged/conffiles"
for form in layouts drawables; do
  aapt package -f -M "$base/src/main/forms/$form/AndroidManifest.xml" -S "$base/src/main/forms/$form/res" \
    -I "$framework" -F "$merged/conffiles/$form.apk"
done

# 3. Resources: project first (it takes precedence), then each AAR's.
# The merged assets go into the resource apk: Robolectric reads the app's assets from it.
extra=$(IFS=:; echo "${packages[*]}")
assets=(-A "$merged")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$extra"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.sdk
PROPS

# 4. Native stand-ins (stubs/native/*.c) and the tests' native helpers (src/test/native/*.c) into
#    target/native, on surefire's java.library.path.
mkdir -p "$target/native"
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for src in "$base"/stubs/native/*.c "$base"/src/test/native/*.c; do
  [ -e "$src" ] || continue
  lib=$(basename "$src" .c)
  gcc -shared -fPIC -O1 -I"$jdk/include" -I"$jdk/include/linux" -o "$target/native/lib$lib.so" "$src"
done
