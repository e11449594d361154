package inknet;

/**
 * Stand-in for the casino client's player session that the host hands a game.
 * The real client is not available here: each call prints one line, so that a
 * run shows what the game told its host.
 */
public class User
{
	public void runCommand(String command)
	{
		System.out.println("User: runCommand " + command);
	}

	public void cashOut(int amount)
	{
		System.out.println("User: cashOut " + amount);
	}
}
