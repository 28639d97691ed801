-- User database (localized/<LANG>/sqlite3_user.db), attached by the app AS user_db.
-- DatabaseUtil.checkUserDbVersion accepts user_version 1 (or 0 with foot_print present).
-- On first install the app creates none of these tables, so all three ship here, empty.
PRAGMA user_version = 1;

-- foot_print_type 1 browsed, 2 bookmarked, 3 route search; item_type is searchable_type.
CREATE TABLE foot_print (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    itemid TEXT, item_type INTEGER, foot_print_type INTEGER, created TEXT, directions_option_string TEXT
);

-- id holds topic_menu.itemid.
CREATE TABLE topic_menu_registered (id INTEGER NOT NULL, registered INTEGER, UNIQUE(id));

CREATE TABLE stamp_chk (category2 TEXT, spotitemid TEXT, spotstampdate TEXT, stamprallydate TEXT);
