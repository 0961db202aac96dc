#!/bin/sh
# Flow analysis: covert.sh <repoFolder> <root>. Runs the taint analysis on each APK of
# app_repo/<repoFolder>/ into analysis/flow/<name>.txt (<name>: the APK name less .apk, dots as _).
repo="$2/app_repo/$1"
mkdir -p "$repo/analysis/flow"
for apk in "$repo"/*.apk; do
	[ -f "$apk" ] || continue
	name=$(basename "$apk" .apk | tr . _)
	/bin/sh "$2/resources/FlowDroid/flowDroid.sh" "$apk" "$2/resources/Covert/resources/prmMapping/prmDomains.txt" \
		"$repo/analysis/flow/$name.txt" > /dev/null 2>&1
done
