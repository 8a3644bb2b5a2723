/*
 * Renders a ride's recorded GPS fixes as a square JPEG map. Fixes are read in time order,
 * projected to normalized Web Mercator coordinates and pulled onto nearby guide polylines when any
 * are given. The largest zoom at which their bounding box fits the padded frame is chosen, and map
 * tiles for that view come from a disk cache or an HTTPS fetch. The route, start and end markers,
 * a title bar and an attribution bar are painted on top. Fewer than two fixes raise NoTrack, and a
 * view where no tile loads fails with an IOException.
 */
package com.renrerix.miscobros;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

final class RideMapImage {
	/**
	 * SIZE is the image side in pixels and PAD the margin kept around the track when choosing the
	 * zoom, so the track may span up to 720 - 2 * 66 = 588 pixels.
	 */
	private static final int SIZE = 720, PAD = 66;
	/**
	 * Separate IOException subtype for a ride with fewer than two fixes, so it can be caught apart
	 * from other failures.
	 */
	static final class NoTrack extends IOException { }

	/**
	 * Coordinates run from 0 to 1 across the world map; time is in milliseconds, and guide
	 * vertices use 0.
	 */
	private static final class Point {
		final double x, y;
		final long time;

		Point(double x, double y, long time) { this.x = x; this.y = y; this.time = time; }
	}

	static byte[] render(Context context, SQLiteDatabase db, long ride, List<?> guides) throws IOException {
		ArrayList<Point> raw = new ArrayList<>();
		try (Cursor cursor = db.rawQuery("SELECT latitude,longitude,recorded_at FROM ride_gps_points WHERE ride_id=? ORDER BY recorded_at", new String[] {Long.toString(ride)})) {
			while (cursor.moveToNext()) raw.add(project(cursor.getDouble(0), cursor.getDouble(1), cursor.getLong(2)));
		}
		return render(context, raw, guides);
	}

	private static byte[] render(Context context, List<Point> raw, List<?> guides) throws IOException {
		if (raw.size() < 2) throw new NoTrack();
		ArrayList<List<Point>> path = new ArrayList<>();
		// Each guide is a list of [latitude, longitude] number pairs; other items are skipped, and
		// a polyline with fewer than two valid vertices is dropped because it has no segment.
		if (guides != null) for (Object item : guides) {
			if (!(item instanceof List)) continue;
			ArrayList<Point> outline = new ArrayList<>();
			for (Object coordinate : (List<?>) item) if (coordinate instanceof List) {
				List<?> pair = (List<?>) coordinate;
				if (pair.size() == 2 && pair.get(0) instanceof Number && pair.get(1) instanceof Number) outline.add(project(((Number) pair.get(0)).doubleValue(), ((Number) pair.get(1)).doubleValue(), 0));
			}
			if (outline.size() > 1) path.add(outline);
		}
		ArrayList<Point> points = new ArrayList<>();
		double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, maxX = -minX, maxY = -minX;
		for (Point point : raw) {
			point = snap(point, path);
			points.add(point);
			minX = Math.min(minX, point.x);
			maxX = Math.max(maxX, point.x);
			minY = Math.min(minY, point.y);
			maxY = Math.max(maxY, point.y);
		}
		// The zoom drops one level at a time, halving the pixels per unit, until the larger side
		// fits in 588 pixels. A span of 0.00001 units is about 671 px at zoom 18, which is too
		// wide, and about 336 px at zoom 17, which fits.
		int zoom = 18;
		double scale = (1 << zoom) * 256.0;
		while (zoom > 0 && Math.max(maxX - minX, maxY - minY) * scale > SIZE - 2 * PAD) {
			zoom--;
			scale /= 2;
		}
		// These are the world-pixel offsets of the image's top-left corner, chosen so the centre
		// of the bounding box lands in the middle of the square.
		double left = (minX + maxX) * scale / 2 - SIZE / 2.0;
		double top = (minY + maxY) * scale / 2 - SIZE / 2.0;
		Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		try {
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(0xffe6ede4);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			int world = 1 << zoom, total = 0, loaded = 0;
			// Every 256-pixel tile overlapping the view is visited. Rows outside the world are
			// skipped without being counted, while columns wrap with floorMod. A loaded count
			// below total adds the partial-map note.
			for (int y = (int) Math.floor(top / 256); y <= Math.floor((top + SIZE) / 256); y++) {
				if (y < 0 || y >= world) continue;
				for (int x = (int) Math.floor(left / 256); x <= Math.floor((left + SIZE) / 256); x++) {
					total++;
					Bitmap tile = tile(context, zoom, Math.floorMod(x, world), y);
					if (tile == null) continue;
					float drawX = (float) (x * 256 - left), drawY = (float) (y * 256 - top);
					canvas.drawBitmap(tile, null, new RectF(drawX, drawY, drawX + 256, drawY + 256), paint);
					tile.recycle();
					loaded++;
				}
			}
			if (loaded == 0) throw new IOException("No se pudo obtener el fondo del mapa.");
			Path route = new Path();
			// This becomes true when any gap breaks the line, and it switches the title text.
			boolean silence = false;
			for (int index = 0; index < points.size(); index++) {
				Point point = points.get(index);
				float x = (float) (point.x * scale - left), y = (float) (point.y * scale - top);
				// Connectivity is judged on the raw fixes while drawing uses the snapped point at
				// the same index; an unconnected pair starts a new subpath instead of a straight
				// jump.
				if (index == 0 || !connected(raw.get(index - 1), raw.get(index))) {
					route.moveTo(x, y);
					if (index > 0) silence = true;
				}
				else route.lineTo(x, y);
			}
			// The route is stroked twice, with a wide white pass under a narrower green one, so it
			// gets an outline.
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setColor(0xffffffff);
			paint.setStrokeWidth(11);
			canvas.drawPath(route, paint);
			paint.setColor(0xff126345);
			paint.setStrokeWidth(7);
			canvas.drawPath(route, paint);
			paint.setStyle(Paint.Style.FILL);
			marker(canvas, paint, points.get(0), scale, left, top, 'A', 0xff126345);
			marker(canvas, paint, points.get(points.size() - 1), scale, left, top, 'B', 0xff9d2630);
			paint.setColor(0xf514392c);
			canvas.drawRect(0, 0, SIZE, 49, paint);
			canvas.drawRect(0, SIZE - 36, SIZE, SIZE, paint);
			paint.setColor(0xffffffff);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setTextSize(23);
			canvas.drawText(silence ? "Recorrido GPS · tramos sin señal" : "Recorrido del viaje", 18, 32, paint);
			paint.setTypeface(Typeface.DEFAULT);
			paint.setTextSize(15);
			canvas.drawText("© OpenStreetMap contributors" + (loaded < total ? " · Mapa parcial" : ""), 18, SIZE - 13, paint);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The finally block recycles the bitmap on every path, including exceptions.
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 88, stream)) throw new IOException();
			return stream.toByteArray();
		} finally {
			bitmap.recycle();
		}
	}

	// Two fixes belong to one stretch when they are close in time and reachable at a plausible speed.
	private static boolean connected(Point first, Point second) {
		// Fixes must be at most 30 seconds apart, strictly later, and within 65 m/s plus 35 m of
		// slack; a 10-second gap allows 685 m.
		double seconds = (second.time - first.time) / 1000.0;
		return seconds > 0 && seconds <= 30 && distance(first, second) <= seconds * 65 + 35;
	}

	private static double distance(Point first, Point second) {
		// This factor equals the cosine of the latitude at first.y, so normalized units times the
		// 40075017 m equator length times it gives approximate ground metres.
		double latitude = 1 / Math.cosh((1 - first.y * 2) * Math.PI);
		return Math.hypot(first.x - second.x, first.y - second.y) * 40075017 * latitude;
	}

	// Moves the point onto the nearest guide segment closer than 13 metres, if any.
	private static Point snap(Point point, List<List<Point>> path) {
		Point best = point;
		// Starting at the 13-metre limit means only closer projections replace the point.
		double bestDistance = 13;
		for (List<Point> outline : path) for (int index = 1; index < outline.size(); index++) {
			Point first = outline.get(index - 1), second = outline.get(index);
			double x = second.x - first.x, y = second.y - first.y;
			double length = x * x + y * y;
			if (length == 0) continue;
			// The projection parameter is clamped to [0, 1], so a point beyond a segment end snaps
			// to that endpoint.
			double offset = Math.max(0, Math.min(1, ((point.x - first.x) * x + (point.y - first.y) * y) / length));
			Point candidate = new Point(first.x + x * offset, first.y + y * offset, point.time);
			double candidateDistance = distance(point, candidate);
			if (candidateDistance < bestDistance) {
				best = candidate;
				bestDistance = candidateDistance;
			}
		}
		return best;
	}

	private static Point project(double latitude, double longitude, long time) {
		// Latitude is clamped to ±85.05 degrees; (0, 0) maps to (0.5, 0.5), and y grows southward.
		double clamped = Math.toRadians(Math.max(-85.05, Math.min(85.05, latitude)));
		return new Point((longitude + 180) / 360, (1 - Math.log(Math.tan(clamped) + 1 / Math.cos(clamped)) / Math.PI) / 2, time);
	}

	private static void marker(Canvas canvas, Paint paint, Point point, double scale, double left, double top, char letter, int color) {
		float x = (float) (point.x * scale - left), y = (float) (point.y * scale - top);
		paint.setColor(0xffffffff);
		canvas.drawCircle(x, y, 16, paint);
		paint.setColor(color);
		canvas.drawCircle(x, y, 13, paint);
		paint.setColor(0xffffffff);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextSize(15);
		canvas.drawText(Character.toString(letter), x - 5, y + 5, paint);
	}

	/**
	 * Reading fails as soon as the total would exceed limit, before the oversized body is fully
	 * buffered.
	 */
	static byte[] readBytes(InputStream stream, int limit) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int count; (count = stream.read(buffer)) != -1;) {
			if (output.size() + count > limit) throw new IOException("Respuesta demasiado grande.");
			output.write(buffer, 0, count);
		}
		return output.toByteArray();
	}

	private static Bitmap tile(Context context, int zoom, int x, int y) {
		// Each tile is stored as zoom-x-y.png next to a .expiry file holding one long of epoch
		// milliseconds.
		File directory = new File(context.getCacheDir(), "ride-map-tiles");
		if (!directory.exists()) directory.mkdirs();
		File tile = new File(directory, zoom + "-" + x + "-" + y + ".png");
		File expiry = new File(directory, tile.getName() + ".expiry");
		long now = System.currentTimeMillis();
		try {
			// A cached tile is used without a request while its expiry is in the future and it
			// decodes; if the expiry read fails, the file is decoded directly and may give null.
			if (tile.isFile() && expiry.isFile()) try (DataInputStream stream = new DataInputStream(new FileInputStream(expiry))) {
				if (stream.readLong() > now) {
					Bitmap cached = BitmapFactory.decodeFile(tile.getPath());
					if (cached != null) return cached;
				}
			}
		} catch (IOException ignored) {
			return BitmapFactory.decodeFile(tile.getPath());
		}
		HttpsURLConnection connection = null;
		try {
			// Short timeouts bound how long one tile can stall rendering, and an existing file
			// makes the request conditional on its modification time.
			connection = (HttpsURLConnection) new URL("https://tile.openstreetmap.org/" + zoom + "/" + x + "/" + y + ".png").openConnection();
			connection.setRequestProperty("User-Agent", "MisCobros Android / contact.example");
			connection.setConnectTimeout(1600);
			connection.setReadTimeout(1600);
			if (tile.isFile()) connection.setIfModifiedSince(tile.lastModified());
			int status = connection.getResponseCode();
			Bitmap bitmap;
			// A 304 reuses the cached file, while any status other than 200 or 304 leaves the tile
			// blank.
			if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
				bitmap = BitmapFactory.decodeFile(tile.getPath());
			} else {
				if (status != HttpURLConnection.HTTP_OK) return null;
				try (InputStream stream = connection.getInputStream()) {
					byte[] image = readBytes(stream, 512 * 1024);
					bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
					if (bitmap != null) try (FileOutputStream output = new FileOutputStream(tile)) {
						output.write(image);
					}
				}
			}
			if (bitmap != null) {
				// The expiry comes from the Expires header unless Cache-Control has max-age
				// (max-age=3600 gives now plus 3,600,000 ms). With neither, the tile is kept for 7
				// days.
				long expires = connection.getExpiration();
				Matcher matcher = Pattern.compile("(?:^|[, ])max-age=(\\d+)").matcher(Objects.toString(connection.getHeaderField("Cache-Control"), ""));
				if (matcher.find()) expires = now + Long.parseLong(matcher.group(1)) * 1000;
				if (expires <= 0) expires = now + 7 * 24 * 60 * 60 * 1000L;
				try (DataOutputStream output = new DataOutputStream(new FileOutputStream(expiry))) {
					output.writeLong(expires);
				}
			}
			return bitmap;
		} catch (IOException error) {
			return BitmapFactory.decodeFile(tile.getPath());
		} finally {
			if (connection != null) connection.disconnect();
		}
	}
}
