/*
 * Stand-in for the phone's camera (JSR-135 capture player, locator "capture://video"), which the host has
 * not: MicroEmulator's Manager.createPlayer answers no player for any locator, and the program's Camera
 * then opens the same locator through Connector, which looks up org.microemu.cldc.<scheme>.Connection.
 * This player's video control takes a snapshot: a PNG frame drawn for the moment it is taken (a
 * gradient, and a bar that moves with the clock), so two captures differ.
 */
package org.microemu.cldc.capture;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

import org.microemu.cldc.ClosedConnection;
import org.microemu.midp.media.BasicPlayer;

public class Connection extends BasicPlayer
        implements ClosedConnection, javax.microedition.io.Connection, VideoControl {

    public javax.microedition.io.Connection open(String name) throws IOException {
        return new Connection();
    }

    public byte[] getSnapshot(String imageType) throws MediaException {
        if (getState() != STARTED) {
            throw new MediaException("not started");
        }
        // The requested image type is ignored and the frame is always PNG; JSR-135 throws
        // MediaException for an unsupported format.
        BufferedImage frame = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = frame.createGraphics();
        for (int y = 0; y < 90; y++) {
            g.setColor(new Color(40 + y, 90 + y, 160));
            g.drawLine(0, y, 119, y);
        }
        g.setColor(Color.ORANGE);
        g.fillRect((int) (System.currentTimeMillis() / 100 % 100), 30, 20, 30);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(frame, "png", png);
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        return png.toByteArray();
    }

    public Control getControl(String type) {
        return type.endsWith("VideoControl") ? this : null;
    }

    public Control[] getControls() {
        return new Control[] { this };
    }

    public String getContentType() {
        return "image/png";
    }

    public void close() {
        setState(CLOSED);
    }
}
