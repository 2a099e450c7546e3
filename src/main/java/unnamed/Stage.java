package unnamed;

/** One level as played: its cells, limits and the share of birds popped. */
public class Stage {
	/** Adjusted by the debug keys; nothing reads it. */
	public int difficulty = 1;
	/**
	 * Keyed by (col << 8) + row, as StageFactory fills it: cell (5, 3) is 1283.
	 */
	SpriteList sprites = new SpriteList();
	String title;
	int shotLimit;
	int popGoal;
	/**
	 * Stays 0 on a stage with no birds or with a missing level resource.
	 */
	int totalPercent;
	private int progress;

	public SpriteList getSprites() {
		return sprites;
	}

	/** The title, or null. */
	public String getTitle() {
		return title;
	}

	public int getShotLimit() {
		return shotLimit;
	}

	public void setShotLimit(int shotLimit) {
		this.shotLimit = shotLimit;
	}

	/** Pops needed to pass once the shots are used up. */
	public int getPopGoal() {
		return popGoal;
	}

	/** The pop count that makes 100 %: the birds on the board at the start. */
	public int getTotalPercent() {
		return totalPercent;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	/** The bag reward is the percentage popped, so it is 100 exactly when progress is. */
	public int getBagReward() {
		return progress;
	}
}
