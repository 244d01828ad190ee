#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources). Unpacks the AARs that Maven copied into
# target/aars (their classes go to target/classes, the test-only ones to target/test-classes),
# packages the app's resources with Debian's aapt into target/resources.ap_, generates the R classes
# of the libraries, checks that every resource id aapt gives agrees with the checked-in R.java, and
# writes the test config through which Robolectric finds the manifest and the resources.
set -euo pipefail

base=$1
target=$base/target
gen=$target/generated-sources/aapt
res_dirs=()
packages=()

unpack() {
    local kind=$1 classes=$2
    mkdir -p "$classes"
    for aar in "$target/aars/$kind"/*.aar; do
        [ -f "$aar" ] || continue
        local dir=$target/aars/unpacked/$(basename "$aar" .aar)
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
        done
        if [ "$kind" = main ]; then
            [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
}

unpack main "$target/classes"
unpack test "$target/test-classes"

rm -rf "$gen"
mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res_dirs[@]}" \
    -J "$gen" --extra-packages "$extra" \
    -F "$target/resources.ap_"

# The checked-in R.java is the app's R: aapt's own goes out of the source root, to be compared.
mv "$gen/com/ixnetro/cassino/R.java" "$target/aapt-R.java"
python3 - "$base/src/main/java/com/ixnetro/cassino/R.java" "$target/aapt-R.java" <<'EOF'
import re, sys

def ids(path):
    out, kind = {}, None
    for line in open(path):
        m = re.search(r'class (\w+) \{', line)
        if m:
            kind = m.group(1)
        m = re.search(r'static (?:final )?int (\w+) ?= ?(0x[0-9a-fA-F]+|\d+);', line)
        if m and kind:
            out[(kind, m.group(1))] = int(m.group(2), 0)
    return out

checked_in, packaged = ids(sys.argv[1]), ids(sys.argv[2])
wrong = [f"R.{k}.{n}: R.java {v:#x}, aapt {packaged[(k, n)]:#x}"
         for (k, n), v in checked_in.items() if (k, n) in packaged and packaged[(k, n)] != v]
if wrong:
    sys.exit("resource ids differ from R.java (pin them in res/values/public.xml):\n" + "\n".join(wrong))
EOF

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.ixnetro.cassino
EOF
