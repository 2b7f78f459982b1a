/** The current game state, read by SpriteSheet. */
public final class GameState {
	// 15 is the match screen, which SpriteSheet clips to the play area.
	public static int state;
}
