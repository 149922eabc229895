#!/usr/bin/env bash
# Run by exec-maven-plugin from the repo root: build/android.sh <target dir> <framework-res.apk>. Unpacks the AARs, runs aapt.
set -euo pipefail
shopt -s nullglob
T=$1 FW=$2
AAR_RES="exoplayer-ui exoplayer-core core media recyclerview lifecycle-runtime customview-poolingcontainer"
PKGS=com.pelrorio.adman.view:com.pelrorio.adman.view.video:com.pelrorio.adman.module.triton:com.google.android.exoplayer2.ui:com.google.android.exoplayer2.core:androidx.core:androidx.media:androidx.recyclerview:androidx.lifecycle.runtime:androidx.customview.poolingcontainer
rm -rf "$T/aars" "$T/aapt" "$T/generated-sources/aapt"
mkdir -p "$T/aars" "$T/aapt/res" "$T/generated-sources/aapt"
unpack() { # <dir of .aar files> <classes dir>
  mkdir -p "$2"
  for a in "$1"/*.aar; do
    d="$T/aars/$(basename "$a" .aar)"
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do unzip -qo "$j" -d "$2"; done
  done
  rm -rf "$2/META-INF"
}
unpack "$T/aar-files" "$T/classes"
unpack "$T/test-aar-files" "$T/test-classes"
res=(-S src/main/res)
for n in $AAR_RES; do cp -r "$T/aars/$n/res" "$T/aapt/res/$n"; res+=(-S "$T/aapt/res/$n"); done
# aapt v1 reads neither <id name=".."/> nor android:lStar
find "$T/aapt/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g; /<attr name="android:lStar" *\/>/d' {} +
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml "${res[@]}" -I "$FW" \
  -J "$T/generated-sources/aapt" -F "$T/aapt/resources.ap_" --extra-packages "$PKGS"
