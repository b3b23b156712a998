#!/usr/bin/env python3
"""Stand-in for the Spark board on its serial link (a device, not rebuilt): a raw pseudo-terminal,
its path printed first, that answers each command line as the setup software would."""
import os
import pty
import tty

SIM = os.environ.get("SPARK_SIM", "/tmp/spark-sim")
TESTS = ["power", "sensors", "valve"]

groups = {}
ram = bytearray(64 * 1024)


def answer(line):
    try:
        with open(os.path.join(SIM, "flash.name")) as f:
            if "setup" not in f.read():
                raise OSError
    except OSError:
        return "ERR no setup software"
    words = line.split(" ")
    if words == ["TESTS"]:
        return "OK " + " ".join(TESTS)
    if words[0] == "TEST" and len(words) == 2:
        return "OK" if words[1] in TESTS else "ERR unknown test " + words[1]
    if words[0] == "SET" and len(words) > 2:
        groups[words[1]] = " ".join(words[2:])
        return "OK"
    if words == ["SAVE"]:
        with open(os.path.join(SIM, "params.txt"), "w") as f:
            f.writelines(f"{group}={value}\n" for group, value in groups.items())
        return "OK"
    if words[:2] == ["BLE", "RAM"] and len(words) == 4:
        data = bytes.fromhex(words[3])
        offset = int(words[2])
        ram[offset:offset + len(data)] = data
        return "OK"
    if words[:2] == ["BLE", "SPI"] and len(words) == 4:
        offset, length = int(words[2]), int(words[3])
        # A write from offset 0 starts a new image
        with open(os.path.join(SIM, "ble.bin"), "wb" if offset == 0 else "r+b") as f:
            f.seek(offset)
            f.write(ram[offset:offset + length])
        return "OK"
    return "ERR unknown command"


master, slave = pty.openpty()
tty.setraw(slave)
print(os.ttyname(slave), flush=True)
pending = b""
while True:
    pending += os.read(master, 4096)
    while b"\n" in pending:
        line, pending = pending.split(b"\n", 1)
        try:
            reply = answer(line.decode().strip())
        except (ValueError, OSError) as e:
            reply = "ERR " + str(e)
        os.write(master, (reply + "\n").encode())
