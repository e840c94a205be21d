# records of 4 bytes at 4 * animation index: flags (0x80 loops), frame count, box offset, then
# the frame's keyframe index and the keyframes: flags (4: timing follows), x, y, rectangle,
# [delay, 0, x speed, y speed]
128 1 0 0  # animation 0
0 -16 -16 0
