package inknet;

/**
 * Stand-in for the casino client's session that can hand a game a networked
 * backend. No network backend exists here, so every lookup gives null and the
 * game falls back to local play.
 */
public class NetUser extends User
{
	public Object getInterface(String name)
	{
		return null;
	}
}
