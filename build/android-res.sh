#!/bin/sh
# Run by Maven in generate-sources. Unpacks the AARs that maven-dependency-plugin copied into
# target/aars (classes of main AARs into target/classes, of test AARs into target/test-classes),
# then compiles src/main/res with the AARs' resources through Debian's aapt into
# target/resources.ap_ (read by Robolectric) and the androidx R classes.
set -e
cd "$(dirname "$0")/.."
res="-S src/main/res" pkgs=""
for aar in target/aars/*/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
    case $aar in target/aars/test/*) out=target/test-classes ;; *) out=target/classes ;; esac
    mkdir -p $out
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $out; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt1 rejects <id name="x"/> in values: it wants <item type="id" name="x"/>.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res="$res -S $dir/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
    -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ \
    -J target/generated-sources/r --extra-packages "${pkgs#:}"
# The committed R.java is the app's own; aapt's copy of it stays out of the compile.
rm target/generated-sources/r/us/zensaren/app/R.java
