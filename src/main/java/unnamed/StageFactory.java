package unnamed;

/**
 * Builds a fresh Stage from level resource levelId (5133..5182), a text file:
 * line 1 "shotLimit popGoal"; lines 2-10 the 12x9 grid, one char a cell ('.' empty, 'h' the
 * shooter's cell, '#' terrain, others as in Actor); an optional line 11, the title.
 * A missing resource gives an empty stage.
 */
public class StageFactory {
	/** Pixel offset of the shooter's cell inside the grid. */
	public static int stageOffsetX;
	public static int stageOffsetY;

	public static Stage createStage(int levelId) {
		Stage stage = new Stage();
		String[] lines = ResourceLoader.getLines(levelId);
		if (lines == null) {
			return stage;
		}
		// Short input throws here or below instead of giving an empty stage: under 10 lines, under
		// two numbers, or a row under 12 chars.
		int[] head = ResourceLoader.parseNumbers(lines[0]);
		stage.shotLimit = head[0];
		stage.popGoal = head[1];
		for (int row = 0; row < 9; row++) {
			String line = lines[row + 1];
			for (int col = 0; col < 12; col++) {
				char c = line.charAt(col);
				if (c == 'h') {
					// Cells are 14 by 19 px, so 'h' at column 5, row 8 gives (70, 152). These are
					// static, so a level without 'h' keeps the previous offsets.
					stageOffsetX = col * 14;
					stageOffsetY = row * 19;
				} else if (c != '.') {
					stage.sprites.put((col << 8) + row, new Actor(c, col, row));
					if (Actor.BIRDS.indexOf(c) >= 0) {
						stage.totalPercent++;
					}
				}
			}
		}
		if (lines.length > 10 && lines[10].trim().length() > 0) {
			stage.title = lines[10].trim();
		}
		return stage;
	}
}
