#!/bin/sh
# The installer's file step for patch SHOP_2 on a server home laid out from example/home: backs up
# into Patch/SHOP_2/main/ the files that the patch replaces, then copies the patch's files in. Like
# the installer, it removes no file: module Old, which the patch drops from module.xml, keeps its
# folder in conf/.    sh example/patch.sh <server.home>
set -e
home=$1
patch=$(cd "$(dirname "$0")/patch" && pwd)
backup=$home/Patch/SHOP_2/main
mkdir -p "$backup/conf"
cp "$patch/inf.xml" "$home/Patch/SHOP_2/"
for f in $(cd "$patch" && find conf -type f); do
    if [ -f "$home/$f" ]; then
        mkdir -p "$backup/$(dirname "$f")"
        cp "$home/$f" "$backup/$f"
    fi
done
cp -r "$patch/conf" "$home/"
