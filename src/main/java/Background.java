/*
 * Builds a Swing panel for choosing a desktop background color and an optional image, applies the
 * choice through SetBG, and saves it. Settings are read from background.properties in javaHome's
 * nwgfx folder when the panel is built, and written back to the same file on OK. A color tab wraps
 * a JColorChooser with a live preview. An image tab lists files from the pixmaps folder and has a
 * browse button, a disable checkbox and tile/center radios. The browse field's text is the shared
 * state: it holds either noneStr or a full image path, and both run and save read it.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

public class Background extends JPanel implements ActionListener,Runnable,ChangeListener,ListSelectionListener

{

  /**
   * Strings come from the BackgroundStrings bundle for the default locale; getString throws
   * MissingResourceException if a key is missing, which fails class initialization.
   */
  static ResourceBundle resources=ResourceBundle.getBundle("BackgroundStrings",Locale.getDefault());
  static final String tileStr=resources.getString("tileStr");
  static final String centerStr=resources.getString("centerStr");
  static final String noneStr=resources.getString("noneStr");
  static final String colorStr=resources.getString("colorStr");
  static final String colorHelpStr=resources.getString("colorHelpStr");
  static final String imageStr=resources.getString("imageStr");
  static final String imageHelpStr=resources.getString("imageHelpStr");
  static final String testStr=resources.getString("testStr");
  static final String applyStr=resources.getString("applyStr");
  static final String bgStr=resources.getString("bgStr");
  static final String previewStr=resources.getString("previewStr");
  static final String noimageStr=resources.getString("noimageStr");
  static final String browseStr=resources.getString("browseStr");
  static final String imgDescStr=resources.getString("imgDescStr");
  static final String OKStr=resources.getString("OKStr");
  static final String dlgTitleStr=resources.getString("dlgTitleStr");
  static final String cancelStr=resources.getString("cancelStr");


  /**
   * Serves both as the JFileChooser filter (accept(File)) and as the File.list filter in
   * getImageList (accept(File, String)).
   */
  static class MyChooserFilter extends FileFilter implements
                        FilenameFilter
   {
     public boolean accept (File file)
      {
          // Directories pass so the user can navigate into them in the chooser.
          if (file.isDirectory () == true)
                return true;
          return isSupportedImageType (file.getPath ());
      }

    public String getDescription ()
    {
        return imgDescStr;
    }

    /**
     * This form ignores dir and checks only the name, so a directory with an image-like name also
     * passes; getImageList screens those out with isFile.
     */
    public boolean accept (File dir, String name)
    {
        if (isSupportedImageType (name) == false)
           return false;
        return true;
    }

    /**
     * Matching is by suffix after uppercasing, e.g. "sky.Jpeg" becomes "SKY.JPEG" and matches
     * ".JPEG"; a name with no listed suffix returns false.
     */
    public boolean isSupportedImageType (String name)
    {
      name=name.toUpperCase ();
      for (int i=0; i < supportedExts.length; i++)
        {
           if (name.endsWith (supportedExts [i]) == true)
               return true;
        }
      return false;
    }

    private Background outer;

    MyChooserFilter (Background obj)
    {
      outer=obj;
    }


 }

   static String
   supportedExts [] =
      {
         ".GIF",".gif",".JPG",".jpg",".JPEG",
         ".jpeg",".XPM",".xpm",".BMP",".bmp",
         ".PNG",".png"
      };


  JColorChooser jcc;
  JPanel imagepanel;
  JPanel radiopanel;
  JPanel browsepanel;
  JButton browsebutton;
  JTextField browsefield;
  JCheckBox disablecheckbox;
  JRadioButton tileradio;
  JRadioButton centerradio;
  ButtonGroup bgroup;
  JList lst;
  JScrollPane listpane;
  DefaultListModel listmodel;
  JTabbedPane jtp;
  JPanel buttonpanel;
  JButton testbutton;
  JButton OKbutton;
  JButton cancelbutton;
  /**
   * Loaded in the constructor and written back by save, so keys this class does not touch are
   * kept.
   */
  Properties props ;
  JPanel prevpanel;
  JPanel prevcolorpanel;
  /**
   * testclicked and OKclicked tell run which button should get focus back once the background is
   * set.
   */
  boolean testclicked;
  boolean OKclicked;

  /**
   * Last real image choice, put back into browsefield when the disable checkbox is cleared.
   */
  String previoustext=noneStr;
  /**
   * Set just before a clearSelection that will fire an event, so valueChanged skips that one event
   * and leaves the browsed path in the field.
   */
  boolean dontset=false;

  public Background ()
  {
     Color selectedcolor;
     String colorstr;
     String imagename;
     // If java.home is unset, a fixed default is used. A trailing separator is then stripped so
     // later concatenation with "\\nwgfx" does not double it, e.g. "C:\\java\\" becomes
     // "C:\\java".
     if (javaHome  == null)
        {
           javaHome=new String("sys:/java");
        }
     if ((javaHome.endsWith("\\")) || (javaHome.endsWith("/")))
        {
          javaHome=new String(javaHome.substring(0,javaHome.length()-1));
        }

     props=new Properties ();
     // A missing or unreadable file leaves props empty, so every getProperty below falls back to
     // its default.
     try
       {
        FileInputStream in=new FileInputStream (javaHome+"\\nwgfx\\background.properties");
        try
          {
           props.load (in);
          }
        finally
          {
           in.close ();
          }
       }
     catch (IOException ioe)
       {
       }


     // The stored value has the "#rrggbb" form written by getSelectedColorStr; an unparsable value
     // falls back to blue.
     colorstr=props.getProperty ("bgcolor","#0000ff");
     try
      {
       selectedcolor=Color.decode (colorstr);
      }
     catch (NumberFormatException e)
      {
       selectedcolor=new Color (0x0000ff);
      }
     jcc=new JColorChooser (selectedcolor);
     prevpanel=new JPanel ();
     prevpanel.setLayout (new BorderLayout ());
     prevcolorpanel=new JPanel ();

     prevpanel.setBorder (BorderFactory.createTitledBorder(previewStr));
     prevcolorpanel.setBackground (selectedcolor);
     prevcolorpanel.setPreferredSize (new Dimension (50,50));
     prevpanel.setPreferredSize (new Dimension (50,50));
     prevpanel.add (prevcolorpanel,BorderLayout.CENTER);
     // Color changes reach stateChanged, which repaints prevcolorpanel.
     jcc.getSelectionModel().addChangeListener(this);
     jcc.setPreviewPanel (prevpanel);

/* Create a JPanel for the image stuff
 */

     setLayout (new BorderLayout ());

     imagepanel=new JPanel ();
     imagepanel.setLayout (new BorderLayout ());

     radiopanel=new JPanel ();
     radiopanel.setLayout (new GridLayout (2,1));
     // Any stored style other than "tile" selects center.
     imagename=props.getProperty ("image.style","tile");
     if (imagename.equals ("tile"))
       {
        tileradio=new JRadioButton (tileStr,true);
        centerradio=new JRadioButton (centerStr,false);
       }
     else
       {
        tileradio=new JRadioButton (tileStr,false);
        centerradio=new JRadioButton (centerStr,true);
       }
     bgroup=new ButtonGroup ();
     bgroup.add (tileradio);
     bgroup.add (centerradio);
     radiopanel.add (tileradio);
     radiopanel.add (centerradio);
     imagepanel.add (radiopanel,BorderLayout.EAST);


     disablecheckbox=new JCheckBox (noimageStr);
     imagepanel.add (disablecheckbox,BorderLayout.NORTH);

     lst=new JList ();
     lst.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
     listpane=new JScrollPane (lst);
     listmodel=new DefaultListModel();



     imagepanel.add (listpane,BorderLayout.CENTER);
     // The model is filled before it is attached to the list, so the selection lookup below can
     // find entries.
     getImageList ();
     lst.setModel (listmodel);

     browsepanel=new JPanel ();
     browsepanel.setLayout (new BorderLayout ());
     browsebutton=new JButton (browseStr);
     browsepanel.add (browsebutton,BorderLayout.EAST);
     browsefield=new JTextField ();
     browsefield.setEditable (false);
     browsepanel.add (browsefield,BorderLayout.CENTER);


     imagepanel.add (browsepanel,BorderLayout.SOUTH);



     // bgimage is either noneStr or a full path, as written by save.
     imagename=props.getProperty ("bgimage",noneStr);

     if (imagename.equals(noneStr) != true)
        {
          browsefield.setText (imagename);
          disablecheckbox.setSelected (false);

          // Paths inside the pixmaps folder are reduced to the bare file name to match the list
          // entries, e.g. javaHome+"\\nwgfx\\pixmaps\\sky.gif" becomes "sky.gif".
          if (imagename.startsWith (javaHome+"\\nwgfx\\pixmaps\\") == true)
            imagename=imagename.substring (imagename.lastIndexOf ("\\")+1);
          // An image outside the folder gives -1: nothing is selected, but browsefield still shows
          // the full path.
          int selectedindex=listmodel.indexOf (imagename);
          if (selectedindex!=-1)
            {
              lst.setSelectedIndex(selectedindex);
              lst.ensureIndexIsVisible(selectedindex);
            }
        }
     else
        {
          // With no image, every image control is disabled, matching what stateChanged does when
          // the checkbox is ticked.
          browsefield.setText (noneStr);
          disablecheckbox.setSelected (true);
          browsebutton.setEnabled (false);
          lst.setEnabled (false);
          tileradio.setEnabled (false);
          centerradio.setEnabled (false);

        }

     previoustext=new String (browsefield.getText());

     // Listeners are added only after the initial state is set, so setSelected and
     // setSelectedIndex above run no handlers.
     disablecheckbox.addChangeListener (this);
     lst.addListSelectionListener (this);
     browsebutton.addActionListener (this);
     jtp=new JTabbedPane ();
     jtp.addTab (colorStr,null,jcc,colorHelpStr);
     jtp.addTab (imageStr,null,imagepanel,imageHelpStr);

     add (jtp,BorderLayout.CENTER);

     buttonpanel=new JPanel ();
     buttonpanel.setLayout (new GridLayout (1,3));
     testbutton=new JButton (testStr);
     OKbutton=new JButton (OKStr);
     cancelbutton=new JButton (cancelStr);

     buttonpanel.add(testbutton);
     buttonpanel.add (OKbutton);
     buttonpanel.add (cancelbutton);

     add (buttonpanel,BorderLayout.SOUTH);

    testbutton.addActionListener (this);
    OKbutton.addActionListener (this);
    cancelbutton.addActionListener (this);

  }



  /**
   * Two kinds of source arrive here: the checkbox, or the color chooser's selection model. The
   * model is not a Component, so the cast throws, c stays null, and the else branch updates the
   * preview.
   */
  public void stateChanged (ChangeEvent e)
  {
  Component c=null;
    try
       {
        c=(Component) e.getSource();
       }
    catch (Exception ex)
       {
       }
    if (c==disablecheckbox)
       {
        if (disablecheckbox.isSelected ()==true)
            {
             // previoustext is left unchanged here, so unticking the box restores the earlier
             // path.
             browsefield.setText (noneStr);
             browsebutton.setEnabled (false);
             lst.setEnabled (false);
             tileradio.setEnabled (false);
             centerradio.setEnabled (false);
            }
        else
           {
            browsefield.setText (previoustext);
            browsebutton.setEnabled (true);
            lst.setEnabled (true);
            tileradio.setEnabled (true);
            centerradio.setEnabled (true);
           }
        }
   else
      {
       Color color=jcc.getColor ();
       prevcolorpanel.setBackground (color);
      }
  }

  /**
   * The list holds bare file names, so a selection is turned into a full path under the pixmaps
   * folder.
   */
  public void valueChanged (ListSelectionEvent e)
  {
    if (dontset==true)
       {
         dontset=false;
         return;
       }
    // A cleared selection that was not made by the browse handler leaves the field at noneStr.
    if (lst.isSelectionEmpty() == true)
       browsefield.setText (noneStr);
    else
       {
        browsefield.setText (javaHome+"\\nwgfx\\pixmaps\\"+lst.getSelectedValue().toString());
       }
    // Saved so that toggling the disable checkbox can bring this value back.
    previoustext=new String (browsefield.getText());
  }

  StrFormat strFormat=new StrFormat();

  String javaHome=System.getProperty ("java.home");
  /**
   * Both flags are reset on every event, so only the button just pressed is marked for run.
   */
  public void actionPerformed (ActionEvent e)
  {
    Object obj=null;
    testclicked=false;
    OKclicked=false;
    obj=e.getSource();
    // Test and OK disable all three buttons and show a wait cursor until run finishes on its own
    // thread.
    if (obj == testbutton)
       {
         setCursor (Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         testbutton.setEnabled (false);
         OKbutton.setEnabled (false);
         cancelbutton.setEnabled (false);
         testclicked=true;
         // This call does not wait for the thread. run re-enables the buttons and restores the
         // cursor when it finishes.
         testit (false);
       }
    else
    if (obj == OKbutton)
       {
         setCursor (Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
         testbutton.setEnabled (false);
         OKbutton.setEnabled (false);
         cancelbutton.setEnabled (false);
         OKclicked=true;
         // With save true, testit waits at most 500 ms for the thread, after which save and exit
         // go ahead.
         testit(true);
         save ();
         System.exit (0);
       }
    else
    if (obj == cancelbutton)
        {
          // Cancel calls SetBG.main before exiting, the same as closing the window in main.
          SetBG.main(new String[0]);
          System.exit(0);
        }
    else
    if (obj==browsebutton)
       {
         JFileChooser fileChooser =
                  new JFileChooser (javaHome+"\\nwgfx\\pixmaps",FileSystemView.getFileSystemView());
         // The chooser's default filters are removed so that only the image filter is offered.
         FileFilter filters[]=fileChooser.getChoosableFileFilters();
         if (filters.length > 0)
            {
                for (int i=0; i < filters.length; i++)
                     fileChooser.removeChoosableFileFilter(filters[i]);
            }
         fileChooser.setFileFilter(new MyChooserFilter(this));
         fileChooser.setDialogTitle(dlgTitleStr);   // specify title
         int result = fileChooser.showDialog(this, OKStr);

           // if file chosen, set it
           // otherwise, do nothing
            if (result == JFileChooser.APPROVE_OPTION)
              {
               // Clearing an empty selection fires no event, so dontset is set only when one will.
               dontset=(lst.isSelectionEmpty() == false);
               // The list selection is cleared so that the list and the browsed path do not
               // disagree.
               lst.clearSelection();
               previoustext=new String (fileChooser.getSelectedFile().getAbsolutePath());
               browsefield.setText (previoustext);
              }
       }
  }


  /**
   * Adds only regular files whose names pass the image filter. dir.list returns null if the folder
   * is missing or unreadable, which leaves the list empty.
   */
  void getImageList ()
   {
    File dir =new File (javaHome+"\\nwgfx\\pixmaps\\");
    String files[]=dir.list (new MyChooserFilter (this));

    if (files != null)
      {

        for (int i=0;i < files.length; i++)
           {
             File f=new File (dir,files[i]);
             if (f.isFile())
               listmodel.addElement(files[i]);
           }
      }
   }
  /**
   * Runs run on a thread named "Setbg", so a Test click returns at once.
   */
  void testit (boolean save)
      {
        Thread t=new Thread (this,"Setbg");
        t.start();
        if (save == true)
          {
           try
               {
                 t.join (500);
               }
           catch (InterruptedException ie)
               {
               }
          }
      }

  /**
   * Reads the color, the image text and the style from the widgets, loads the native support
   * through SetBG, then applies the background. In both outcomes it re-enables the buttons and
   * restores the cursor.
   */
  public void run ()
  {
   String colorstr=getSelectedColorStr ();
   String imagestr=browsefield.getText();
   if (imagestr==null) imagestr=noneStr;
   boolean center=false;
   if (tileradio.isSelected()!=true)
       center=true;
   // A nonzero result from loadNative is treated as failure: the cursor is restored, an error
   // dialog is shown, and the buttons are re-enabled without setting anything.
   if (SetBG.loadNative() != 0)
      {
        setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR))  ;
        Toolkit.getDefaultToolkit().sync();
        showErrorDialog (resources.getString ("errorTitleStr"),
                     resources.getString ("nativeErrorStr"));
        testbutton.setEnabled (true);
        OKbutton.setEnabled (true);
        cancelbutton.setEnabled (true);
        return;
       }
   SetBG.setBackground (imagestr,center,colorstr);
   testbutton.setEnabled (true);
   OKbutton.setEnabled (true);
   cancelbutton.setEnabled (true);
   setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR))  ;
   Toolkit.getDefaultToolkit().sync();
   // Focus goes back to the button that started the run, and its flag is cleared.
   if (testclicked == true)
      {
        testbutton.requestFocus ();
        testclicked=false;
      }
   if (OKclicked == true)
      {
        OKbutton.requestFocus ();
        OKclicked=false;
      }
  }

  /**
   * Stores the color as "#rrggbb", the image path or noneStr, the style ("tile" or "center") and
   * i18n as "false", then writes the file. Any failure is only printed.
   */
  void save ()
      {
        String colorstr=getSelectedColorStr ();
        props.put ("bgcolor",colorstr);
        String imagestr=browsefield.getText();
        if (imagestr==null) imagestr=noneStr;

        props.put ("bgimage",imagestr);
        if (tileradio.isSelected()==true)
          props.put ("image.style","tile");
        else
          props.put ("image.style","center");

        props.put ("i18n","false");

        try
          {
           FileOutputStream out=new FileOutputStream (javaHome+"\\nwgfx\\background.properties");
           try
             {
              props.save (out,null);
             }
           finally
             {
              out.close ();
             }
          }
        catch (Exception e)
          {
           e.printStackTrace();
          }
     }

   /**
    * The mask drops the alpha byte, and zeros are added on the left to make six digits. For
    * example, pure blue gives "ff", which becomes "0000ff" and then "#0000ff", the form
    * Color.decode reads back.
    */
   String getSelectedColorStr()
      {
       Color color=jcc.getColor();
       String colorstr=Integer.toHexString (color.getRGB() &  0x00ffffff);
       for (int i=colorstr.length(); i < 6; i++)
          {
           colorstr="0"+colorstr;
          }
       colorstr="#"+colorstr;
       return colorstr;
      }
   /**
    * The dialog has no parent, and the message passes through strFormat.formatLine before it is
    * shown.
    */
   public void showErrorDialog (String title, String message)
      {
        JOptionPane.showMessageDialog (null, strFormat.formatLine (message),
                                   title,  JOptionPane.ERROR_MESSAGE);
      }



  /**
   * setSize is overridden by pack, which sizes the frame to the panel's preferred size. Closing
   * the window runs SetBG.main and then exits, as Cancel does.
   */
  public static void main (String args[])
   {
   JFrame frame=new JFrame (bgStr);
   frame.setSize (400,400);

   frame.getContentPane().add (new Background(),BorderLayout.CENTER);

   frame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    /* exit the program */
                    SetBG.main(new String[0]);
                    System.exit(0);
                }
            });
   frame.pack();
   frame.setVisible (true);
   }

}
