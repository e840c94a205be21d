# records of 4 bytes at 4 * animation index: flags (0x80 loops), frame count, box offset, then
# the frame's keyframe index and the keyframes: flags (4: timing follows), x, y, rectangle,
# [delay, 0, x speed, y speed]
0 1 0 0  # animation 0
0 -8 -8 0
0 0 0 0
0 0 0 0
0 1 0 0  # animation 4
0 -8 -8 0
0 0 0 0
0 0 0 0
0 1 0 0  # animation 8
0 -8 -8 0
0 0 0 0
0 0 0 0
0 1 0 0  # animation 12
0 -8 -8 0
0 0 0 0
0 0 0 0
0 1 0 0  # animation 16
0 -8 -8 0
0 0 0 0
0 0 0 0
0 1 0 0  # animation 20
0 -8 -8 0
0 0 0 0
0 0 0 0
0 1 0 0  # animation 24
0 -8 -8 0
0 0 0 0
0 0 0 0
0 1 0 0  # animation 28
0 -8 -8 0
0 0 0 0
0 0 0 0
0 1 0 0  # animation 32
0 -8 -8 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 1 0 0  # animation 58
0 -8 -8 0
0 1 0 0  # animation 60
0 -8 -8 0
0 1 0 0  # animation 62
0 -8 -8 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 1 0 0  # animation 82
4 -8 -8 0
14 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 0 0 0
0 1 0 0  # animation 90
4 -8 -8 0
14 0 0 0
