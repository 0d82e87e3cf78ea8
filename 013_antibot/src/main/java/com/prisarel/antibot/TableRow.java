package com.prisarel.antibot;

public class TableRow {
   int index;
   String title;
   String subtitle;
   boolean visible;
   TimedEntry2[] headers;
   int width;
   int height;
   TimedEntry2[] footers;
   TimedEntry2[] leftCells;
   TimedEntry2[] rightCells;
   long createdAt;
   long expiresAt;

   public long getCreatedAt() {
      return this.createdAt;
   }

   public String getSubtitle() {
      return this.subtitle;
   }

   public int getHeight() {
      return this.height;
   }

   public TimedEntry2[] getRightCells() {
      return this.rightCells;
   }

   public boolean isVisible() {
      return this.visible;
   }

   public int getIndex() {
      return this.index;
   }

   public TimedEntry2[] getFooters() {
      return this.footers;
   }

   public long getExpiresAt() {
      return this.expiresAt;
   }

   public int getWidth() {
      return this.width;
   }

   public TimedEntry2[] getLeftCells() {
      return this.leftCells;
   }

   public String getTitle() {
      return this.title;
   }

   public TimedEntry2[] getHeaders() {
      return this.headers;
   }

   public TableRow(
           final int index,
           final String title,
           final String subtitle,
           final boolean visible,
           final int width,
           final int height,
           final TimedEntry2[] headers,
           final TimedEntry2[] footers,
           final TimedEntry2[] leftCells,
           final TimedEntry2[] rightCells,
           final long createdAt,
           final long expiresAt) {
      this.index = index;
      this.title = title;
      this.subtitle = subtitle;
      this.visible = visible;
      this.width = width;
      this.height = height;
      this.headers = headers;
      this.footers = footers;
      this.leftCells = leftCells;
      this.rightCells = rightCells;
      this.createdAt = createdAt;
      this.expiresAt = expiresAt;
   }
}
