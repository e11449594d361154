package inknet;

import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import pyramid.PyramidCanvas;

/**
 * Stand-in for the casino client that loads a game: it opens a window, hands
 * the game a User, loads the images and sounds that a host's page would list,
 * and ends the game when the window closes.
 */
public class Client
{
	static final String	IMAGES[] = {
		"background.png", "dealer.png", "cards.png", "select.png", "outcome.png",
		"start.png", "surrender.png", "digits.png", "surrender_panel.png", "yesno.png",
		"start_panel.png", "end_panel.png", "again.png", "casino.png"
	};
	static final String	SOUNDS[] = {"deal.wav", "match.wav", "win.wav"};

	public static void main(String args[]) throws IOException
	{
		final PyramidCanvas	canvas = new PyramidCanvas();
		Frame	frame = new Frame("Pyramid")
		{
			public boolean handleEvent(Event evt)
			{
				if (evt.id == Event.WINDOW_DESTROY)
				{
					canvas.destroy();
					System.exit(0);
				}
				return super.handleEvent(evt);
			}
		};

		canvas.setPreferredSize(new Dimension(640, 450));
		frame.add(canvas);
		frame.pack();
		frame.setVisible(true);
		start(canvas, new User());
	}

	/**
	 * The host's calls, in its order: InitCanvas, initGame, then setImages.
	 */
	public static void start(PyramidCanvas canvas, User user) throws IOException
	{
		// Names resolve beside the data file, as a page's do beside the page.
		URL		base = Client.class.getResource("/pyramid/pyramid.dat");

		canvas.InitCanvas(base, user, "", 100);
		canvas.initGame();

		Image	images[] = new Image[IMAGES.length];
		Object	clips[] = new Object[SOUNDS.length];

		for (int i = 0; i < images.length; i++)
			images[i] = ImageIO.read(new URL(base, IMAGES[i]));
		for (int i = 0; i < clips.length; i++)
		{
			try
			{
				Clip	clip = AudioSystem.getClip();

				clip.open(AudioSystem.getAudioInputStream(new URL(base, SOUNDS[i])));
				clips[i] = clip;
			}
			catch (Exception e)
			{
				// Without a sound device the slot stays empty.
			}
		}
		canvas.setImages(images, clips);
	}
}
