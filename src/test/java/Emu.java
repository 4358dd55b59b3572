/*
 * Builds a windowless MicroEmulator once, then creates the game's Midlet so Midlet.instance exists
 * for Platform's property and record calls. Each setUp call hands Gfx a fresh 240x320 image, which
 * pixel reads back. property edits the emulator's parsed descriptor through reflection, so tests
 * choose what getAppProperty returns.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: MicroEmulator without a window (records in memory, app properties set by the
 * tests), the game's MIDlet, and a 240x320 image to draw on.
 */
public final class Emu
{
    private static Common common;
    public static Image screen;

    public static synchronized void setUp()
    {
        // Only the first call builds the emulator; later calls only reset the screen below.
        if ( common == null )
        {
            EmulatorContext context = new EmulatorContext()
            {
                final DisplayComponent display = new NoUiDisplayComponent();
                final InputMethod input = new J2SEInputMethod();
                final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay( this );
                final FontManager fonts = new J2SEFontManager();
                public DisplayComponent getDisplayComponent() { return display; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fonts; }
                // Resources load from the test classpath.
                public InputStream getResourceAsStream( String name ) { return Emu.class.getResourceAsStream( name ); }
                public boolean platformRequest( String url ) { return false; }
            };
            common = new Common( context );
            common.initParams( new ArrayList( Arrays.asList( new String[] { "--rms", "memory" } ) ), new DeviceEntry( "Default device", null, "org/microemu/device/default/device.xml", true, false ), J2SEDevice.class );
            MIDletBridge.getRecordStoreManager().init( MIDletBridge.getMicroEmulator() );
            // The constructor stores the MIDlet in Midlet.instance, which Platform's calls go
            // through.
            new Midlet();
        }
        Gfx.width = 240;
        Gfx.height = 320;
        // A new image each call keeps an earlier test's drawing out of pixel reads.
        screen = Image.createImage( 240, 320 );
        Gfx.g = screen.getGraphics();
    }

    // Sets app property "P-id", or removes it when value is null.
    public static void property( int id, String value )
    {
        try
        {
            // Common keeps the descriptor in a private field named jad; its main attributes hold
            // the P- properties.
            java.lang.reflect.Field field = Common.class.getDeclaredField( "jad" );
            field.setAccessible( true );
            Object jad = field.get( common );
            java.util.jar.Attributes attributes = (java.util.jar.Attributes)jad.getClass().getMethod( "getMainAttributes" ).invoke( jad );
            if ( value == null )
                attributes.remove( new java.util.jar.Attributes.Name( "P-" + id ) );
            else
                attributes.putValue( "P-" + id, value );
        }
        catch ( Exception e )
        {
            // A reflection failure fails the test instead of leaving the property unchanged.
            throw new RuntimeException( e );
        }
    }

    public static int pixel( int x, int y )
    {
        int[] rgb = new int[1];
        screen.getRGB( rgb, 0, 1, x, y, 1, 1 );
        // getRGB gives ARGB; masking off alpha lets tests compare with plain 0xRRGGBB colours.
        return rgb[0] & 0xffffff;
    }
}
