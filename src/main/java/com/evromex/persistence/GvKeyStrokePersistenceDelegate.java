package com.evromex.persistence;

import com.evromex.javabugfixes.onefourtwo.beans.DefaultPersistenceDelegate;
import com.evromex.javabugfixes.onefourtwo.beans.Encoder;
import com.evromex.javabugfixes.onefourtwo.beans.Expression;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class GvKeyStrokePersistenceDelegate extends DefaultPersistenceDelegate {

    /**
     * KeyStroke has no public constructor, so the copy is made through the static getKeyStroke
     * factory from key code, modifiers and release flag, or from key char and modifiers for a typed key.
     */
    protected Expression instantiate(Object oldInstance, Encoder out) {
        KeyStroke template = (KeyStroke) oldInstance;
        return new Expression(
                oldInstance
               ,oldInstance.getClass()
               ,"getKeyStroke"
               ,(template.getKeyCode() == KeyEvent.VK_UNDEFINED) ? new Object[] {
                    Character.valueOf(template.getKeyChar())
                   ,new Integer(template.getModifiers())
                } : new Object[] {
                    new Integer(template.getKeyCode())
                   ,new Integer(template.getModifiers())
                   ,new Boolean(template.isOnKeyRelease())
            }
        );
    }

}
