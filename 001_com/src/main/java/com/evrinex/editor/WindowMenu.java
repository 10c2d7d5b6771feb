/*
 * Builds the window menu for one UserWindow. It has minimize and close items acting on that
 * window, bound to M and W with the platform's shortcut modifier. After a separator come one entry
 * per user window, each bringing its window to the front. rebuild clears and recreates every item,
 * so the window list reflects the windows and titles at the last rebuild.
 */
package com.evrinex.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

class WindowMenu extends Menu
{
    WindowMenu(final UserWindow window)
    {
        super("window");
        rebuild(window);
    }

    final void rebuild(final UserWindow window)
    {
        this.removeAll();
        JMenuItem item = new MenuItem("minimize");
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, UserWindow.getMaskKey()));
        item.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                window.setState(JFrame.ICONIFIED);
            }
        });
        this.add(item);
        item = new MenuItem("close");
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, UserWindow.getMaskKey()));
        item.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                window.dispose();
            }
        });
        this.add(item);
        addSeparator();
        // Each entry captures its frame in a final local, so its listener raises that window
        // rather than the last one iterated.
        Iterator iterator = UserWindow.getUserWindows().iterator();
        while (iterator.hasNext())
        {
            final JFrame parent = (UserWindow) iterator.next();
            item = new JMenuItem(parent.getTitle());
            item.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    parent.toFront();
                }
            });
            this.add(item);
        }
    }

    private WindowMenu()
    {
        super("window");
    }
}
