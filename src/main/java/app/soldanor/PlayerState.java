/*
 * Keeps player statistics for 3- and 4-player games, stores them in a data stream and turns them
 * into rows of display strings. MainActivity holds three arrays (singlePlayerStats, friendlyStats,
 * ratedStats), and createAll fills each with a 3-player instance at index 0 and a 4-player
 * instance at index 1. createAll must run before resetAll, loadAll, saveAll or currentStats, which
 * all index those arrays; currentStats uses the two static selectors to pick one instance. The
 * save and load methods must write and read fields in the same order. 4-player instances store
 * gamesWon and scoreDifference, while 3-player instances store totalScores and placeCounts
 * instead.
 */
package app.soldanor;

import app.game.ActivityHelper;
import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

// 玩家统计状态

public class PlayerState extends ActivityHelper
{
	// 0, 1, 2 - 选择 singlePlayerStats, friendlyStats, ratedStats 中的统计
	public static int statsCategory;
	// 3 或 4 - 显示几人游戏的统计
	public static int playerCountSetting;

	// 玩家人数
	public int playerCount;

	// 开始的牌局数, 完成的牌局数
	public int gamesStarted, gamesFinished;

	// 胜局, 总分差 (仅对4人游戏)
	// 最佳结果, 最差结果
	public int gamesWon, scoreDifference;
	/**
	 * For 4 players these arrays hold two entries, shown as "a : b"; for 3 players they hold one
	 * entry per seat.
	 */
	public int[] bestResults, worstResults;

	// 仅对3人游戏
	// 总得分, 每个名次的牌局数
	public int[] totalScores, placeCounts[];

	// 每个座位的数据
	// 叫牌, 做成功叫牌, 叫牌总点数, 最大叫牌, 明牌总点数, 最大明牌,
	// 吃墩总数, 吃墩总点数, 总点数, 最大吃墩数, 最大吃墩点数
	public int[] bidCounts, bidsMade, bidPointTotals, maxBids;
	public int[] meldPointTotals, maxMelds;
	public int[] tricksTotals, tricksPointTotals, pointTotals, maxTricks, maxTricksPoints;
	public int[] moonShots;
	/**
	 * The trailing [] makes meldCounts an int[][] whose outer index is the seat; resetFrom gives
	 * each seat a row of 36 zeros.
	 */
	public int[] meldCounts[];

	// 发牌轮数, 悔棋次数
	public int handsPlayed, undosUsed;

	/**
	 * createAll only passes 3 or 4. resetFrom(null) allocates every array at the size pc needs, so
	 * save and buildSummary never meet a null array on a fresh instance.
	 */
	public PlayerState(MainActivity a, int pc)
	{
		super(a);
		playerCount = pc;
		resetFrom(null);
	}

	/**
	 * Reads the layout saveAll writes, with older saveVersion values skipping parts of it. Index 0
	 * (3-player) is read only from version 21 on, so older saves hold just the 4-player block.
	 * Before version 10 only singlePlayerStats is stored. Selectors missing from an old save keep
	 * their current values.
	 */
	public static void loadAll(MainActivity a, DataInputStream stream) throws Exception
	{
		// Example with saveVersion 15: i=0 is skipped; i=1 loads single, friendly and rated stats;
		// statsCategory is read but playerCountSetting is not.
		for (int i = 0; i < 2; i++)
			if (i != 0 || GameSettingsStore.saveVersion >= 21)
			{
				a.singlePlayerStats[i].load(stream);
				if (GameSettingsStore.saveVersion >= 10)
				{
					a.friendlyStats[i].load(stream);
					a.ratedStats[i].load(stream);
				}
			}
		if (GameSettingsStore.saveVersion >= 10)
			statsCategory = stream.readInt();
		if (GameSettingsStore.saveVersion >= 21)
			playerCountSetting = stream.readInt();
	}

	/**
	 * Counts only rated games, summed over the 3- and 4-player instances.
	 */
	public static int totalGamesStarted(MainActivity a)
	{
		return a.ratedStats[0].gamesStarted + a.ratedStats[1].gamesStarted;
	}

	/**
	 * The single-player instance whose player count matches the current round is reset from
	 * gameListenerAlias, so a round in progress is counted again. All other instances are emptied.
	 * gameListenerAlias is dereferenced here, so it must be set.
	 */
	public static void resetAll(MainActivity a)
	{
		statsCategory = 0;
		playerCountSetting = 4;
		a.singlePlayerStats[0].resetFrom(a.gameListenerAlias.playerCount == 3 ? a.gameListenerAlias : null);
		a.singlePlayerStats[1].resetFrom(a.gameListenerAlias.playerCount == 4 ? a.gameListenerAlias : null);
		a.friendlyStats[0].resetFrom(null);
		a.friendlyStats[1].resetFrom(null);
		a.ratedStats[0].resetFrom(null);
		a.ratedStats[1].resetFrom(null);
	}

	public static PlayerState currentStats(MainActivity a)
	{
		// playerCountSetting 3 picks index 0 and any other value picks index 1. A statsCategory
		// other than 1 or 2 falls back to singlePlayerStats.
		return statsCategory == 1 ? a.friendlyStats[playerCountSetting == 3 ? 0 : 1]
				: statsCategory == 2 ? a.ratedStats[playerCountSetting == 3 ? 0 : 1]
				: a.singlePlayerStats[playerCountSetting == 3 ? 0 : 1]; // 统计类别选择声音
	}

	/**
	 * Returns "---" when count is zero or negative, which avoids a division by zero. Otherwise it
	 * truncates toward zero to at most digits decimals in the default locale's number format.
	 * Example: 47/3 with digits 1 is 15.666…, shown as 15.6; -47/3 gives -15.6.
	 */
	private String formatAverage(long total, int count, int digits)
	{
		if (count <= 0)
			return "---";
		NumberFormat fmt = NumberFormat.getNumberInstance();
		fmt.setMaximumFractionDigits(digits);
		fmt.setRoundingMode(RoundingMode.DOWN);
		return fmt.format((double) total / count);
	}

	/**
	 * Uses default-locale grouping, e.g. 12345 becomes "12,345" in an English locale.
	 */
	private String formatCount(int value)
	{
		return String.format("%,d", value);
	}

	/**
	 * A width of 3 allows at most 4 characters, the percent sign included.
	 */
	private String formatPercent(long total, int count)
	{
		return formatPercentFitted(total, count, 3);
	}

	/**
	 * Tries 5 decimals down to 0 and keeps the first text no longer than mx+1 characters. If none
	 * fits, the 0-decimal text is returned. Example with 1/3 and mx 3: "33.33333%", …, "33.3%" (5
	 * chars) are too long, so "33%" is returned. With mx 4 the result is "33.3%".
	 */
	private String formatPercentFitted(long total, int count, int mx)
	{
		if (count <= 0)
			return "---";
		NumberFormat fmt = NumberFormat.getPercentInstance();
		fmt.setRoundingMode(RoundingMode.DOWN);
		String txt = "";
		for (int digits = 5; digits >= 0; digits--)
		{
			fmt.setMaximumFractionDigits(digits);
			txt = fmt.format((double) total / count);
			if (txt.length() <= mx + 1)
				break;
		}
		return txt;
	}

	// 创建玩家统计状态
	public static void createAll(MainActivity a)
	{
		statsCategory = 0;
		playerCountSetting = 4;
		a.singlePlayerStats = new PlayerState[] { new PlayerState(a, 3), new PlayerState(a, 4) };
		a.friendlyStats = new PlayerState[] { new PlayerState(a, 3), new PlayerState(a, 4) };
		a.ratedStats = new PlayerState[] { new PlayerState(a, 3), new PlayerState(a, 4) };
	}

	// 保存所有统计信息
	public static void saveAll(MainActivity a, DataOutputStream stream) throws IOException
	{
		// Writes the newest layout in the same order loadAll reads it when saveVersion is at least
		// 21: for each player count the three categories, then both selectors.
		for (int i = 0; i < 2; i++)
		{
			a.singlePlayerStats[i].save(stream);
			a.friendlyStats[i].save(stream);
			a.ratedStats[i].save(stream);
		}
		stream.writeInt(statsCategory);
		stream.writeInt(playerCountSetting);
	}

	// 保存
	public void save(DataOutputStream stream) throws IOException
	{
		// The layout here must match load field for field; any new field needs the same position
		// in both, and writeInts pairs with readInts.
		stream.writeInt(gamesStarted);
		stream.writeInt(gamesFinished);
		// load applies the same playerCount test, so a 3-player section is read without these two
		// ints.
		if (playerCount == 4)
		{
			stream.writeInt(gamesWon);
			stream.writeInt(scoreDifference);
		}
		stream.writeInt(handsPlayed);
		stream.writeInt(undosUsed);
		writeInts(stream, bestResults);
		writeInts(stream, worstResults);
		// 3-player instances store totalScores, then one placeCounts row per seat.
		if (playerCount != 4)
		{
			writeInts(stream, totalScores);
			// 每个名次的玩家数
			for (int j = 0; j < playerCount; j++)
				writeInts(stream, placeCounts[j]);
		}
		writeInts(stream, bidCounts);
		writeInts(stream, bidsMade);
		writeInts(stream, bidPointTotals);
		writeInts(stream, maxBids);
		writeInts(stream, meldPointTotals);
		writeInts(stream, maxMelds);
		writeInts(stream, tricksTotals);
		writeInts(stream, tricksPointTotals);
		writeInts(stream, pointTotals);
		writeInts(stream, maxTricks);
		writeInts(stream, maxTricksPoints);
		writeInts(stream, moonShots);
		// meldCounts goes last, one row per seat.
		for (int j = 0; j < playerCount; j++)
			writeInts(stream, meldCounts[j]);
	}

	// 构建统计信息并返回
	public String[][] buildSummary()
	{
		// 构建统计显示
		// 行标题和最终值
		String[][] lines = null;
		// Each append returns the grown table, so every result is assigned back to lines; the
		// table starts as null.
		lines = concatStringRows(lines, new String[] { getText(R.string.GamesStarted), formatCount(gamesStarted) });
		// Example: 7 finished of 9 started is 77.77…%; "77.77%" is longer than 5 characters, so
		// "77.7%" is shown.
		lines = concatStringRows(lines, new String[] { getText(R.string.GamesFinished),
				formatPercentFitted(gamesFinished, gamesStarted, 4) });
		if (playerCount == 4)
		{
			lines = concatStringRows(lines, new String[] { getText(R.string.GamesWon),
					formatPercentFitted(gamesWon, gamesFinished, 5) });
			// Average score difference per finished game, truncated to a whole number after
			// toDisplayScore scaling.
			lines = concatStringRows(lines, new String[] { getText(R.string.Difference),
					formatAverage(toDisplayScore(scoreDifference), gamesFinished, 0) });

			// Both entries being 0 is taken to mean no result is recorded yet.
			lines = concatStringRows(lines, new String[] { getText(R.string.BestResult),
					(bestResults[0] == 0 && bestResults[1] == 0) ? "---"
							: String.format(Locale.getDefault(), "%s : %s", toDisplayScore(bestResults[0]),
									toDisplayScore(bestResults[1])) });

			lines = concatStringRows(lines, new String[] { getText(R.string.WorstResult),
					(worstResults[0] == 0 && worstResults[1] == 0) ? "---"
							: String.format(Locale.getDefault(), "%s : %s", toDisplayScore(worstResults[0]),
									toDisplayScore(worstResults[1])) });
		}
		lines = concatStringRows(lines, new String[] { getText(R.string.HandsPlayed), formatCount(handsPlayed) });
		// Undo usage is shown only for the singlePlayerStats category. It is "---" when no undo was
		// used, instead of 0%.
		if (this == activity.singlePlayerStats[0] || this == activity.singlePlayerStats[1])
			lines = concatStringRows(lines, new String[] { getText(R.string.UndoUsed),
					undosUsed == 0 ? "---" : formatPercent(undosUsed, handsPlayed) });
		// A null row separates the game totals from the per-seat table.
		lines = concatStringRows(lines, null);

		// 构建座位标签行: 首列和 singlePlayerStats 统计显示玩家名, 其余显示位置名
		String[] labels = { "" };
		// labels starts with an empty cell so that seat names line up with the value columns after
		// the row-title column.
		for (int j = 0; j < playerCount; j++)
		{
			String label;
			// Column 0 and every singlePlayerStats column show player names. Other columns show
			// position names taken from j-1, but in a 3-player game the third column reuses
			// position 2 instead of 1.
			if (j != 0 && this != activity.singlePlayerStats[0] && this != activity.singlePlayerStats[1])
				// 3人模式下第3列用位置2
				label = activity.getResources().getStringArray(R.array.Positions)[playerCount == 3 && j == 2 ? 2
						: j - 1];
			else
				label = activity.settingsStore.getPlayerName(j);
			labels = concatStrings(labels, label);
		}
		lines = concatStringRows(lines, labels);

		// 名次统计
		if (playerCount == 3)
		{
			// Row j is place j; column k shows placeCounts[k][j] as a share of finished games, so
			// the first index is the seat and the second the place.
			for (int j = 0; j < playerCount; j++)
			{
				lines = concatStringRows(lines, concatStrings(
						new String[] { activity.getResources().getStringArray(R.array.Places)[j] },
						formatPercent(placeCounts[0][j], gamesFinished),
						formatPercent(placeCounts[1][j], gamesFinished),
						formatPercent(placeCounts[2][j], gamesFinished)));
			}
			// Indices 0 to 2 are fixed here, which matches the playerCount == 3 branch.
			lines = concatStringRows(lines, concatStrings(new String[] { getText(R.string.AverageScore) },
					formatAverage(toDisplayScore(totalScores[0]), gamesFinished, 1),
					formatAverage(toDisplayScore(totalScores[1]), gamesFinished, 1),
					formatAverage(toDisplayScore(totalScores[2]), gamesFinished, 1)));
			// Best and worst values show "---" until at least one game is finished.
			lines = concatStringRows(lines,
					concatStrings(new String[] { getText(R.string.BestResult) },
							gamesFinished <= 0 ? "---" : "" + toDisplayScore(bestResults[0]),
							gamesFinished <= 0 ? "---" : "" + toDisplayScore(bestResults[1]),
							gamesFinished <= 0 ? "---" : "" + toDisplayScore(bestResults[2])));
			lines = concatStringRows(lines,
					concatStrings(new String[] { getText(R.string.WorstResult) },
							gamesFinished <= 0 ? "---" : "" + toDisplayScore(worstResults[0]),
							gamesFinished <= 0 ? "---" : "" + toDisplayScore(worstResults[1]),
							gamesFinished <= 0 ? "---" : "" + toDisplayScore(worstResults[2])));
			// A single-cell heading row starts the per-hand statistics.
			lines = concatStringRows(lines, new String[] { getText(R.string.StatsPerHand) });
		}

		// 叫牌
		String[] row = { getText(R.string.Bids) };
		for (int j = 0; j < playerCount; j++)
			row = concatStrings(row, formatPercent(bidCounts[j], handsPlayed));
		lines = concatStringRows(lines, row);
		// 成功叫牌
		row = new String[] { getText(R.string.BidsMade) };
		// Share of a seat's own bids that were made; "---" when that seat never bid.
		for (int j = 0; j < playerCount; j++)
			row = concatStrings(row, formatPercent(bidsMade[j], bidCounts[j]));
		lines = concatStringRows(lines, row);
		// 平均叫牌
		row = new String[] { getText(R.string.AverageBid) };
		for (int j = 0; j < playerCount; j++)
			row = concatStrings(row, formatAverage(toDisplayScore(bidPointTotals[j]), bidCounts[j], 1));
		lines = concatStringRows(lines, row);
		// 最大叫牌
		row = new String[] { getText(R.string.MaxBid) };
		// A maximum bid of 0 means no bid and shows "---". maxMelds and the trick maxima below
		// show 0 instead.
		for (int j = 0; j < playerCount; j++)
			row = concatStrings(row, maxBids[j] == 0 ? "---" : formatCount(toDisplayScore(maxBids[j])));
		lines = concatStringRows(lines, row);
		// 平均明牌
		row = new String[] { getText(R.string.AverageMeld) };
		for (int j = 0; j < playerCount; j++)
			row = concatStrings(row, formatAverage(toDisplayScore(meldPointTotals[j]), handsPlayed, 1));
		lines = concatStringRows(lines, row);
		// 最大明牌
		row = new String[] { getText(R.string.MaxMeld) };
		for (int j = 0; j < playerCount; j++)
			row = concatStrings(row, formatCount(toDisplayScore(maxMelds[j])));
		lines = concatStringRows(lines, row);
		// 平均吃墩数
		row = new String[] { getText(R.string.AverageTricks) };
		// Trick counts are not passed through toDisplayScore, unlike the point totals.
		for (int j = 0; j < playerCount; j++)
			row = concatStrings(row, formatAverage(tricksTotals[j], handsPlayed, 1));
		lines = concatStringRows(lines, row);
		// 最大吃墩数
		row = new String[] { getText(R.string.MaxTricks) };
		for (int j = 0; j < playerCount; j++)
			row = concatStrings(row, formatCount(maxTricks[j]));
		lines = concatStringRows(lines, row);
		// 平均吃墩点数
		row = new String[] { getText(R.string.AverageTricksPoints) };
		for (int j = 0; j < playerCount; j++)
			row = concatStrings(row, formatAverage(toDisplayScore(tricksPointTotals[j]), handsPlayed, 1));
		lines = concatStringRows(lines, row);
		// 最大吃墩点数
		row = new String[] { getText(R.string.MaxTricksPoints) };
		for (int j = 0; j < playerCount; j++)
			row = concatStrings(row, formatCount(toDisplayScore(maxTricksPoints[j])));
		lines = concatStringRows(lines, row);
		// 平均点数
		row = new String[] { getText(R.string.PointsPerHand) };
		for (int j = 0; j < playerCount; j++)
			row = concatStrings(row, formatAverage(toDisplayScore(pointTotals[j]), handsPlayed, 1));
		lines = concatStringRows(lines, row);

		// 大满贯
		if (GameSettingsStore.settings.takingAllBonus)
		{
			// This row is built only when the takingAllBonus setting is on.
			row = new String[] { getText(R.string.MoonShots) };
			for (int j = 0; j < playerCount; j++)
				row = concatStrings(row, formatPercent(moonShots[j], handsPlayed));
			lines = concatStringRows(lines, row);
		}

		// 明牌统计
		int[] meldNames =
		{ R.string.Dix, R.string.Marriage, R.string.MarriageInTrumps, R.string.Soldanor, R.string.JacksAround,
				R.string.QueensAround, R.string.KingsAround, R.string.AcesAround, R.string.Run };
		lines = concatStringRows(lines, new String[] { getText(R.string.MeldsStats) });
		// Multiplicity rows run 1 to 2 for a double deck and 1 to 4 otherwise. Each multiplicity j
		// takes a block of 9 slots, so meldCounts needs 9*4 entries per seat. For example, 2 x
		// Soldanor is at index 1*9+3 = 12.
		for (int j = 0; j < (GameSettingsStore.settings.doubleDeck ? 2 : 4); j++)
			for (int i = 0; i < meldNames.length; i++)
				// 首项仅在 doubleDeck 设置时列出
				if (i != 0 || GameSettingsStore.settings.doubleDeck)
				{
					// The title is the plain meld name for j=0 and is prefixed "2 x ", "3 x " or
					// "4 x " otherwise; e.g. j=1, i=3 gives "2 x " plus the Soldanor text.
					row = new String[] { (j == 0 ? "" : (j + 1) + " x ") + getText(meldNames[i]) };
					for (int k = 0; k < playerCount; k++)
					{
						// A zero count shows "---" rather than a 0% share.
						int count = meldCounts[k][j * 9 + i];
						row = concatStrings(row, count == 0 ? "---" : formatPercent(count, handsPlayed));
					}
					lines = concatStringRows(lines, row);
				}

		// Rows differ in length: headings have one cell, seat rows have playerCount+1.
		return lines;
	}

	// 重置统计状态
	public void resetFrom(SoldanorRound state)
	{
		// Fresh arrays replace any previously loaded ones rather than being zeroed in place.
		gamesStarted = gamesFinished = 0;
		gamesWon = scoreDifference = 0;
		handsPlayed = 0;
		undosUsed = 0;
		// The array shapes chosen here by playerCount are the shapes save writes and buildSummary
		// indexes.
		if (playerCount != 4)
		{
			bestResults = new int[playerCount];
			worstResults = new int[playerCount];
			totalScores = new int[playerCount];
			placeCounts = new int[playerCount][];
			for (int i = 0; i < playerCount; i++)
				placeCounts[i] = new int[playerCount];
		}
		else
		{
			bestResults = new int[2];
			worstResults = new int[2];
		}

		bidCounts = new int[playerCount];
		bidsMade = new int[playerCount];
		bidPointTotals = new int[playerCount];
		maxBids = new int[playerCount];
		meldPointTotals = new int[playerCount];
		maxMelds = new int[playerCount];
		tricksTotals = new int[playerCount];
		maxTricks = new int[playerCount];
		tricksPointTotals = new int[playerCount];
		maxTricksPoints = new int[playerCount];
		pointTotals = new int[playerCount];
		moonShots = new int[playerCount];
		meldCounts = new int[playerCount][];
		for (int i = 0; i < playerCount; i++)
			meldCounts[i] = new int[9 * 4];
		// 如果游戏正在进行, 计入当前局
		if (state != null && state.isInRound() && state.playerCount == playerCount)
		{
			// Only a round in progress with the same player count is counted, as one started game
			// and one hand.
			gamesStarted++;
			handsPlayed++;
			// Plain assignment is enough because the arrays were just allocated as zeros.
			if (state.bidCards != null)
				for (int j = 0; j < playerCount; j++)
					meldPointTotals[j] = state.bidCards[j]/*bidCards是明牌总点数*/;
			// 最后计入当前发牌轮的叫牌状态
			if (state.state != 6 && state.declarer >= 0)
			{
				// declarer is used directly as a seat index. meldPoints[declarer] is added to
				// bidPointTotals, which buildSummary divides by bidCounts for the average bid.
				bidCounts[state.declarer]++;
				bidPointTotals[state.declarer] += state.meldPoints[state.declarer];
			}
		}
	}

	// 根据设置转换点数显示值
	public int toDisplayScore(int value)
	{
		// Integer division truncates toward zero: 257 becomes 25 and -257 becomes -25. Totals are
		// scaled before averaging, so 257 over 2 hands shows 12.5, not 12.85.
		return (GameSettingsStore.settings.fractionalPoints && GameSettingsStore.settings.cardsPoints == 0) ? (value / 10)
				: value;
	}

	// 从流中加载统计状态基础信息
	public void load(DataInputStream stream) throws Exception
	{
		// Reads the layout save writes, with saveVersion gating fields that older saves lack.
		gamesStarted = stream.readInt();
		gamesFinished = stream.readInt();
		if (playerCount == 4)
		{
			gamesWon = stream.readInt();
			scoreDifference = stream.readInt();
		}
		handsPlayed = stream.readInt();
		// Saves older than version 17 leave undosUsed at its current value; exactly version 17
		// clamps it to at most 1.
		if (GameSettingsStore.saveVersion >= 17)
		{
			undosUsed = stream.readInt();
			if (GameSettingsStore.saveVersion == 17)
				undosUsed = Math.min(1, undosUsed);
		}
		// readInts replaces the arrays, so their lengths come from the stream.
		bestResults = readInts(stream);
		worstResults = readInts(stream);
		if (playerCount != 4)
		{
			totalScores = readInts(stream);
			placeCounts = new int[playerCount][];
			// 每个名次的数据
			for (int i = 0; i < playerCount; i++)
				placeCounts[i] = readInts(stream);
		}
		bidCounts = readInts(stream);
		bidsMade = readInts(stream);
		bidPointTotals = readInts(stream);
		maxBids = readInts(stream);
		meldPointTotals = readInts(stream);
		maxMelds = readInts(stream);
		tricksTotals = readInts(stream);
		tricksPointTotals = readInts(stream);
		pointTotals = readInts(stream);
		// Before version 17 these three arrays keep what the constructor's resetFrom allocated, so
		// they must already exist.
		if (GameSettingsStore.saveVersion >= 17)
		{
			maxTricks = readInts(stream);
			maxTricksPoints = readInts(stream);
			moonShots = readInts(stream);
		}
		// buildSummary reads up to index 35 in each seat row, so every stored row needs 36
		// entries.
		meldCounts = new int[playerCount][];
		for (int i = 0; i < playerCount; i++)
			meldCounts[i] = readInts(stream);
	}

}
