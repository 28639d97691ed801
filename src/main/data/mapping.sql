-- Bundled mapping database (assets kochizu/mapping.db) for the custom map image kochizu/kyotoMAP.jpg
-- (400 x 480 px, covering lat 34.98-35.02 and lng 135.74-135.78, north up).
-- Rows tie a lat/lng to a pixel of that image: x = (lng - 135.74) * 10000, y = (35.02 - lat) * 12000.
-- MappingDBUtils.init copies image, latitude, longitude, pixelx and pixely into its working table;
-- its lookups take the nearest row on each side of a point, so the grid (every 0.005 degrees)
-- reaches one step beyond the image on every side.
PRAGMA user_version = 1;

CREATE TABLE mapping (
    image TEXT NOT NULL, latitude REAL NOT NULL, longitude REAL NOT NULL,
    pixelx REAL NOT NULL, pixely REAL NOT NULL,
    PRIMARY KEY (latitude, longitude)
);

WITH RECURSIVE step(i) AS (SELECT 0 UNION ALL SELECT i + 1 FROM step WHERE i < 10)
INSERT INTO mapping (image, latitude, longitude, pixelx, pixely)
    SELECT 'kyotoMAP.jpg.points', round(34.975 + 0.005 * r.i, 3), round(135.735 + 0.005 * c.i, 3),
        round((0.005 * c.i - 0.005) * 10000, 1), round((0.045 - 0.005 * r.i) * 12000, 1)
    FROM step AS r, step AS c;
