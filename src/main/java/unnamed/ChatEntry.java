/*
 * Holds one chat line: sender name, tag, text and optional rank, score, time and flags. format
 * joins name, text and tag into one string using full-width brackets and a full-width colon.
 */
package unnamed;

public final class ChatEntry {

   public String name;
   public String tag;
   public int rank;
   public long score;
   public long time;
   public int flags;
   public String content;


   public ChatEntry(String name, String tag, int rank, long score, long time, int flags, String rawContent) {
      this.name = name;
      this.tag = tag;
      this.rank = rank;
      this.score = score;
      this.time = time;
      this.flags = flags;
      // Only this constructor strips the raw text through UiUtils.stripMetaTag; the three-argument
      // one stores content unchanged.
      this.content = UiUtils.stripMetaTag(rawContent);
   }

   public ChatEntry(String name, String tag, String content) {
      this.name = name;
      this.tag = tag;
      this.content = content;
   }

   public final String format() {
      return new StringBuffer().append("\uff3b").append(this.name).append("\uff3d\uff1a").append(this.content).append("\uff3b").append(this.tag).append("\uff3d").toString();
   }
}
