/*
 * Presents a modal dialog with one check box per supplied slot object, all checked at first, above
 * centered OK and Cancel buttons. The constructor builds the whole component tree through lazy
 * getters, each of which creates its part once and caches it. Pressing either button records the
 * matching InputMode and hides the dialog. Hiding ends the owner's blocking setVisible(true) call,
 * and the caller then reads getInputMode and getSelected. Closing the window another way leaves
 * the mode as it was, so call clearInputMode before showing the dialog again.
 */
package ex;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Dialog used for selecting one or more slots.
 */
public class MultislotDialog extends JDialog
{

   public static final long serialVersionUID = -1;

   /**
    * Result of the dialog; each constant's text is also the label of its button.
    */
   public static enum InputMode
   {
      /** Hit the ok button **/
      OK("OK"),
      /** Hit the cancel button **/
      CANCEL("Cancel");

      // Attributes
      private String s;

      // Constructor

      InputMode(final String s)
      {
         this.s = s;
      }

      /**
       * Overridden to provide button name
       */
      @Override
      public String toString()
      {
         return s;
      }
   }

   /**
    * Null until OK or Cancel is pressed, and null again after clearInputMode.
    */
   private InputMode inputMode;
   private Container backPane;
   private JPanel buttonPanel;
   private JPanel checkPanel;
   private AbstractButton okButton;
   private AbstractButton cancelButton;
   /**
    * Parallel to slots: check box i stands for slots[i], which getSelected relies on.
    */
   private JCheckBox[] checks;
   private Object[] slots;

   /**
    * Creates a modal slot selection dialog.
    *
    * @param frame  the owner frame of the dialog.
    * @param title  the title of the dialog.
    * @param slots  the slots, or identifiers, of the items to be selected.
    *
    * @see java.awt.Frame Frame
    */
   public MultislotDialog(final Frame frame, final String title, final Object[] slots)
   {
      // The true flag makes the dialog modal, so showing it blocks the caller until a button hides
      // it.
      super(frame, title, true);

      inputMode = null;
      backPane = null;
      buttonPanel = null;
      checkPanel = null;
      okButton = null;
      cancelButton = null;
      checks = null;

      this.slots = slots;

      // Building the back pane creates the check boxes and both buttons, so pack below sizes the
      // finished layout.
      setContentPane(getBackPane());

      setResizable(false);

      pack();

      setLocationRelativeTo(frame);

      getOkButton().requestFocus();
   }

   private JCheckBox[] getChecks()
   {
      if (checks == null)
      {
         // An empty slots array gives a dialog with buttons only; each label is the slot's
         // toString and starts checked.
         checks = new JCheckBox[slots.length];

         for (int i = 0; i < slots.length; ++i)
            checks[i] = new JCheckBox(slots[i].toString(), true);
      }

      return checks;
   }

   /**
    * Get the collection of selected slots.
    *
    * @return the selected slots.
    */
   public Collection<Object> getSelected()
   {
      final Collection<Object> ret = new ArrayList<Object>();

      // Results keep the order of slots, e.g. slots {A, B, C} with only B unchecked give [A, C].
      for (int i = 0; i < getChecks().length; ++i)
         if (getChecks()[i].isSelected())
            ret.add(slots[i]);

      return ret;
   }

   /**
    * Get the input mode of the dialog.
    *
    * @return the input mode of the dialog.
    */
   public InputMode getInputMode()
   {
      return inputMode;
   }

   /**
    * Clears the input flag of the dialog.
    */
   public void clearInputMode()
   {
      inputMode = null;
   }

   private Container getBackPane()
   {
      if (backPane == null)
      {
         backPane = Box.createVerticalBox();

         backPane.add(getCheckPanel());
         backPane.add(getButtonPanel());
      }

      return backPane;
   }

   private JPanel getCheckPanel()
   {
      if (checkPanel == null)
      {
         checkPanel = new JPanel();

         checkPanel.setLayout(new GridBagLayout());
         final GridBagConstraints c = new GridBagConstraints();

         // One column of zero-weight cells; gridy is bumped per check box so the boxes stack top
         // to bottom in slot order.
         c.fill = GridBagConstraints.BOTH;
         c.insets = new Insets(0, 0, 0, 0);
         c.gridwidth = 1;
         c.gridheight = 1;
         c.weightx = 0.0;
         c.weighty = 0.0;
         c.gridx = 0;
         c.gridy = 0;

         for (JCheckBox cb : getChecks())
         {
            checkPanel.add(cb, c);
            ++c.gridy;
         }
      }

      return checkPanel;
   }

   private JPanel getButtonPanel()
   {
      if (buttonPanel == null)
      {
         buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

         buttonPanel.add(getOkButton());
         buttonPanel.add(getCancelButton());
      }

      return buttonPanel;
   }

   private AbstractButton getOkButton()
   {
      if (okButton == null)
      {
         okButton = new JButton(InputMode.OK.toString());

         okButton.addActionListener(new ActionListener()
         {
            @Override
            public void actionPerformed(final ActionEvent ae)
            {
               inputMode = InputMode.OK;

               // Hidden rather than disposed, so the same dialog and its check states can be shown
               // again.
               setVisible(false);
            }
         });
      }

      return okButton;
   }

   private AbstractButton getCancelButton()
   {
      if (cancelButton == null)
      {
         cancelButton = new JButton(InputMode.CANCEL.toString());

         cancelButton.addActionListener(new ActionListener()
         {
            @Override
            public void actionPerformed(final ActionEvent ae)
            {
               inputMode = InputMode.CANCEL;

               setVisible(false);
            }
         });
      }

      return cancelButton;
   }
}
