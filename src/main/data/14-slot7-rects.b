0 0 0 0 0 0 0   # 7 bytes skipped by loadTrimmedBytes
0 0 8 8         # rectangle 0: x, y, width, height in 2-pixel units
