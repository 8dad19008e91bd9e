#!/usr/bin/env python3
"""Stand-in for an AVR Butterfly board (ATmega169) in its AVRBOOT bootloader.

Not the real device: a pseudo-terminal linked as /dev/<name> that answers the bootloader
commands AvrFlasher sends, with the board's 16 KB flash kept in a file.

    python3 stubs/butterfly.py [name] [flash-file]      (name defaults to ttyUSB0)

Each line on standard input stands for "RESET, then hold the joystick": the board then sends
'?' every 100 ms until the next byte comes from the program. BUTTERFLY_ID and
BUTTERFLY_SIGNATURE (hex) in the environment make it another board (default AVRBOOT, 05941E).
"""
import os, select, signal, sys, tty

FLASH_SIZE = 16 * 1024
CR = b"\r"


class Board:
    def __init__(self, flash_path):
        self.flash_path = flash_path
        self.flash = bytearray(b"\xff" * FLASH_SIZE)
        if flash_path and os.path.exists(flash_path):
            with open(flash_path, "rb") as f:
                data = f.read(FLASH_SIZE)
            self.flash[:len(data)] = data
        self.ident = os.environ.get("BUTTERFLY_ID", "AVRBOOT").encode()
        self.signature = bytes.fromhex(os.environ.get("BUTTERFLY_SIGNATURE", "05941E"))
        self.address = 0  # in words
        self.pending = b""

    def save(self):
        if self.flash_path:
            with open(self.flash_path, "wb") as f:
                f.write(self.flash)

    def feed(self, data):
        """Takes bytes from the program and returns the board's answers."""
        self.pending += data
        out = b""
        while self.pending:
            answer, used = self.command(self.pending)
            if used == 0:
                break  # the command's arguments have not all arrived
            self.pending = self.pending[used:]
            out += answer
        return out

    def command(self, p):
        c = p[:1]
        if c == b"\x1b":
            return b"", 1
        if c == b"S":
            return self.ident, 1
        if c == b"s":
            return self.signature, 1
        if c == b"a":
            return b"Y", 1
        if c == b"t":
            return b"\x75\x00", 1
        if c == b"b":
            return b"Y\x00\x80", 1
        if c in (b"P", b"L", b"E"):
            return CR, 1
        if c == b"T":
            return (CR, 2) if len(p) >= 2 else (b"", 0)
        if c == b"e":
            self.flash[:] = b"\xff" * FLASH_SIZE
            self.save()
            return CR, 1
        if c == b"A":
            if len(p) < 3:
                return b"", 0
            self.address = (p[1] << 8) | p[2]
            return CR, 3
        if c in (b"B", b"g"):
            if len(p) < 4:
                return b"", 0
            n = (p[1] << 8) | p[2]
            if c == b"B" and len(p) < 4 + n:
                return b"", 0
            start = self.address * 2
            self.address += n // 2
            if c == b"g":
                return bytes(self.flash[start:start + n]), 4
            self.flash[start:start + n] = p[4:4 + n]
            self.save()
            return CR, 4 + n
        return b"?", 1


def main():
    name = sys.argv[1] if len(sys.argv) > 1 else "ttyUSB0"
    board = Board(sys.argv[2] if len(sys.argv) > 2 else None)
    master, slave = os.openpty()
    tty.setraw(slave)
    link = "/dev/" + name
    if os.path.islink(link):
        os.unlink(link)
    os.symlink(os.ttyname(slave), link)

    def stop(*_):
        os.unlink(link)
        sys.exit(0)
    signal.signal(signal.SIGINT, stop)
    signal.signal(signal.SIGTERM, stop)
    print("Butterfly on " + link + " (" + os.ttyname(slave) + ")", flush=True)

    inputs = [master, sys.stdin]
    joystick = False
    while True:
        ready = select.select(inputs, [], [], 0.1 if joystick else None)[0]
        if sys.stdin in ready:
            if sys.stdin.readline():
                joystick = True
            else:
                inputs.remove(sys.stdin)  # end of input is not an end
        if master in ready:
            joystick = False
            os.write(master, board.feed(os.read(master, 4096)))
        elif joystick:
            os.write(master, b"?")


if __name__ == "__main__":
    main()
