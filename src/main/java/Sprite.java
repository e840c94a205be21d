import javax.microedition.lcdui.Graphics;

// A sprite: one animation playing back from an ImageSequence and its animation data.
public class Sprite {
    // ── Image sequence ───────────────────────────────────────
    public ImageSequence imageSequence = null;

    // ── Resource data ────────────────────────────────────────
    public byte[] frameData = null;   // frame source rects (4 bytes each)
    public byte[] animData = null;   // animation records and keyframes
    public byte[] frameTable = null;
    public byte[] auxData = null;

    // ── Animation state ──────────────────────────────────────
    public int stateFlags = 0;
    public byte mirrorMode;                  // mirror flags for drawing: 2 = horizontal, 1 = vertical
    public int renderFlags;               // 1 = animation finished, 2/4 = animation boxes present
    public int offsetX;
    public int offsetY;
    public int accumX;
    public int accumY;

    // ── Drawing output (updated after drawSprite) ─────────────
    public int screenX;
    public int screenY;
    public int drawWidth;
    public int drawHeight;

    // ── Boxes as (left, top, right, bottom) at 1/256 precision ──
    // [0..3] first animation box, [4..7] keyframe box, [8..11] second animation box.
    public int[] boxes = new int[12];

    // ── Animation cursor ─────────────────────────────────────
    public int currentOffset;   // byte offset into animData for current animation
    private int dataPos;
    private int frameTimer;
    private int keyFlags;  // keyframe bitmask
    private int frameCount;
    private byte frameNumber;

    // ── Construction / release ────────────────────────────────

    public Sprite() {
        resetState(0);
    }

    // Reset animation fields but keep resources. Masks renderFlags with the given value.
    public void resetState(int keepFlags) {
        dataPos = 0;
        frameTimer = 1;
        currentOffset = -1;
        stateFlags = 0;
        mirrorMode = 0;
        offsetY = 0;
        offsetX = 0;
        accumY = 0;
        accumX = 0;
        // keepFlags is a mask: resetState(0) clears all renderFlags bits.
        renderFlags &= keepFlags;
        keyFlags = 0;
        frameCount = 0;
        frameNumber = 0;
    }

    // Release everything and null the boxes as well.
    public void release() {
        freeAll();
        boxes = null;
    }

    // Release all resource pointers and reset animation state.
    public void freeAll() {
        imageSequence = null;
        frameData = null;
        animData = null;
        frameTable = null;
        auxData = null;
        resetState(0);
    }

    // Return the index of the current animation (= currentOffset >> 2).
    public int getAnimIndex() {
        // Each animation record is 4 bytes: flags and loop bit, frame count, box offset, and one
        // spare byte.
        return currentOffset >> 2;
    }

    // Offset of the current animation's box data, relative to its frame table.
    public int getBoxOffset() {
        return (animData[currentOffset + 2] & 0xFF) << 2;
    }

    // Return true if the sprite's current animation has finished.
    public static boolean isFinished(Sprite sp) {
        return (sp.renderFlags & 0x1) != 0;
    }

    // Return true if byte0 bit7 is set (looping animation).
    public boolean isLooping() {
        return (animData[currentOffset + 0] & 0x80) != 0;
    }

    // ── Animation control ─────────────────────────────────────

    // Hard-set the current frame number.
    public void setFrame(int frame) {
        // Clamp the frame into 0..frameCount-1. With frameCount 0 this becomes -1 and is then
        // clamped to 0.
        if (frame >= frameCount) {
            frame = frameCount - 1;
        } else if (frame < 0) {
            frame = 0;
        }
        frameNumber = (byte) frame;
        int n = currentOffset + 3;
        // After the header come frameCount per-frame indices; each index times 4 gives that
        // frame's keyframe position in the table that follows.
        dataPos = n + frameCount + (((animData[n + frame]) & 0xFF) << 2);
        keyFlags = animData[dataPos];
    }

    // Start or change the animation. The same index only restarts a finished, non-looping one.
    public void setAnimation(int animIndex) {
        // The same index while running, or while looping, leaves the animation alone; only the box
        // boxes are refreshed.
        if (currentOffset == animIndex << 2) {
            if (!isLooping() && isFinished(this)) {
                resetSequence();
            }
        } else {
            currentOffset = animIndex << 2;
            frameCount = (animData[currentOffset + 1]) & 0xFF;
            resetSequence();
            // Set bit1 of renderFlags if byte0 bit5 is set; else clear it.
            if ((animData[currentOffset + 0] & 0x20) != 0) {
                // Bits 5 and 4 of the header record whether the two animation boxes exist;
                // updateBoxes reads them from renderFlags.
                renderFlags |= 2;
            } else {
                renderFlags &= ~2;
            }
            // Set bit2 of renderFlags if byte0 bit4 is set; else clear it.
            if ((animData[currentOffset + 0] & 0x10) != 0) {
                renderFlags |= 4;
            } else {
                renderFlags &= ~4;
            }
        }
        updateBoxes();
    }

    // Rebuild the three boxes from the current animation and keyframe data.
    public void updateBoxes() {
        if (boxes == null || currentOffset == -1) return;
        int present = 0;
        int offsetPos = 0;
        for (int box = 0; box < 3; box++) {
            int dy = 0;
            int dx = 0;
            int baseOffset;
            if (box == 0) {
                // First box, stored with the animation record.
                present = (renderFlags & 2) != 0 ? 1 : 0;
                offsetPos = currentOffset + getBoxOffset() + 3 + frameCount;
                baseOffset = 0;
                if ((renderFlags & 0x40000) != 0) {
                    dx = accumX;
                    dy = accumY;
                }
            } else if (box == 1) {
                // Second box follows the first one when that is present.
                if (present != 0) {
                    // The second animation box lies 4 bytes after the first only when the first is
                    // present.
                    offsetPos += 4;
                }
                present = (renderFlags & 4) != 0 ? 1 : 0;
                baseOffset = 8;
                if ((renderFlags & 0x100000) != 0) {
                    dx = accumX;
                    dy = accumY;
                }
            } else {
                // Box from the current keyframe.
                present = (keyFlags & 8) != 0 ? 1 : 0;
                // The keyframe box follows the 4-byte keyframe and the optional 4-byte timing
                // block.
                offsetPos = dataPos + 4 + ((keyFlags & 4) != 0 ? 4 : 0);
                baseOffset = 4;
                if ((renderFlags & 0x80000) != 0) {
                    dx = offsetX;
                    dy = offsetY;
                }
            }
            int xPos;
            int yPos;
            int wRaw;
            int hRaw;
            if (present != 0) {
                int pos = offsetPos;
                // The offsets are signed bytes and the sizes unsigned. The values are scaled by
                // 256 for fixed-point box maths.
                xPos = animData[pos++] + dx;
                yPos = animData[pos++] + dy;
                wRaw = (animData[pos++]) & 0xFF;
                hRaw = (animData[pos]) & 0xFF;
            } else {
                hRaw = 0;
                wRaw = 0;
                yPos = 0;
                xPos = 0;
            }
            boxes[baseOffset] = xPos << 8;
            boxes[baseOffset + 1] = yPos << 8;
            boxes[baseOffset + 2] = (xPos + wRaw) << 8;
            boxes[baseOffset + 3] = (yPos + hRaw) << 8;
            if (((mirrorMode) & 2) != 0) {
                // A horizontal mirror negates and swaps left and right, so left stays less than or
                // equal to right.
                int xRight = boxes[baseOffset + 2];
                boxes[baseOffset + 2] = -boxes[baseOffset];
                boxes[baseOffset] = -xRight;
            }
        }
    }

    // Reset frame/timer to initial state for the current animation.
    private void resetSequence() {
        setFrame(0);
        frameTimer = 1;
        renderFlags &= ~1;
        offsetY = 0;
        offsetX = 0;
        accumY = 0;
        accumX = 0;
    }

    // Draw the current frame at (x, y). No-op if currentOffset < 0 or the keyframe's bit4 is set.
    public void drawSprite(Graphics g, int x, int y) {
        if (currentOffset < 0) {
            return;
        }
        if ((keyFlags & 0x10) != 0) {
            return;
        }
        // Frame source rects are stored at half scale: byte 10 means 20 pixels.
        int n = (animData[dataPos + 3] & 0xFF) << 2;
        int srcX = (frameData[n] & 0xFF) << 1;
        int srcY = (frameData[n + 1] & 0xFF) << 1;
        int srcW = (frameData[n + 2] & 0xFF) << 1;
        int srcH = (frameData[n + 3] & 0xFF) << 1;
        int transform = 0;
        if ((keyFlags & 1) != 0) {
            transform |= 2;
        }
        if ((keyFlags & 2) != 0) {
            transform |= 1;
        }
        // Keyframe flips are combined by XOR with the sprite mirror, so two flips cancel out.
        transform ^= mirrorMode;
        int drawX;
        if (((mirrorMode) & 2) != 0) {
            // When mirrored, the x offset is measured from the right edge, so the width is
            // subtracted too.
            drawX = Viewport.originX + x - (animData[dataPos + 1] + srcW + offsetX);
        } else {
            drawX = Viewport.originX + x + animData[dataPos + 1] + offsetX;
        }
        int drawY;
        if (((mirrorMode) & 1) != 0) {
            drawY = Viewport.originY + y - (animData[dataPos + 2] + srcH + offsetY);
        } else {
            drawY = Viewport.originY + y + animData[dataPos + 2] + offsetY;
        }
        screenX = drawX;
        screenY = drawY;
        drawWidth = srcW;
        drawHeight = srcH;
        GameUtil.drawFrame(g, imageSequence, drawX, drawY, Graphics.TOP | Graphics.LEFT, srcX, srcY, srcW, srcH, transform);
        // Flag 0x10000 draws a mirrored copy beside the frame, doubling the reported width.
        if ((renderFlags & 0x10000) != 0) {
            int drawX2 = drawX + ((mirrorMode & 2) == 0 ? srcW : -srcW);
            GameUtil.drawFrame(g, imageSequence, drawX2, drawY, Graphics.TOP | Graphics.LEFT, srcX, srcY, srcW, srcH, transform ^ 2);
            drawWidth <<= 1;
        }
    }

    // Advance the animation by one tick.
    public void nextFrame() {
        if (currentOffset < 0) {
            return;
        }
        int delay = (keyFlags & 4) != 0 ? animData[dataPos + 4] & 0xFF : 1;
        frameTimer++;
        if (frameTimer > delay) {
            int n = currentOffset + 3 + frameCount;
            // Bytes before the table hold the last frame's keyframe index, so this detects the
            // final keyframe.
            if (dataPos == n + ((animData[n - 1] & 0xFF) << 2)) {
                // At last frame of this animation.
                accumX = 0;
                accumY = 0;
                if ((animData[currentOffset + 0] & 0x80) == 0) {
                    // Not looping: mark animation finished.
                    renderFlags |= 1;
                    // The timer is held at delay so later ticks re-enter this branch and keep the
                    // finished state.
                    frameTimer = delay;
                    return;
                }
                dataPos = n;
                keyFlags = animData[dataPos];
                // Loop back to frame 0.
                frameNumber = 0;
            } else {
                // Advance to next keyframe: 4 bytes, plus 4 for timing/velocity and 4 for a box.
                int step = 1;
                if ((keyFlags & 4) != 0) step += 1;
                if ((keyFlags & 8) != 0) step += 1;
                // A keyframe takes 4, 8 or 12 bytes depending on the timing bit 4 and the box bit
                // 8.
                dataPos += step << 2;
                keyFlags = animData[dataPos];
                frameNumber++;
            }
            frameTimer = 1;
            offsetY = 0;
            offsetX = 0;
            updateBoxes();
        } else {
            // Mid-keyframe: apply velocity and update the boxes if needed.
            if ((keyFlags & 4) != 0) {
                // Bytes 6 and 7 are signed per-tick velocities, kept unmirrored: drawSprite and
                // updateBoxes mirror the offsets they make.
                int dvx = animData[dataPos + 6];
                int dvy = animData[dataPos + 7];
                offsetX += dvx;
                offsetY += dvy;
                accumX += dvx;
                accumY += dvy;
            }
            // Boxes follow the motion only when one of the tracking bits 0x40000, 0x80000 or
            // 0x100000 is set.
            if ((renderFlags & 0x1C0000) != 0) {
                updateBoxes();
            }
        }
    }

}
