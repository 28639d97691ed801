-- App database (localized/<LANG>/sqlite3.db inside assets/initialData/downloaded.jar).
-- tools/initial_data.py runs this once per server language code, with {LANG} replaced by the code.
-- Sample area: a fictional old town around lat 35.01, lng 135.76.
-- Item ids are numeric and unique across tables (the code pastes category ids into SQL unquoted,
-- and searchable holds spots and tours together): categories 10-31, tour category 50,
-- spots 101-106, tours 201-202, model courses 301-302, slideshow 401-406, topics 1-15, tags 1-2.
-- Image URLs: the app keeps the last two path segments as the local file name, so
-- .../category/c10.png is files/app/<LANG>/icons/category/c10.png (unpacked from the archive).
-- Photos and topic icons are fetched from the local server (src/main/data/server is its tree).
-- searchable gets no cos/sin columns here: the app adds them with ALTER TABLE on first start.

CREATE TABLE spot (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    appid TEXT DEFAULT '', itemid TEXT, language TEXT DEFAULT '',
    category1 TEXT DEFAULT '', category2 TEXT DEFAULT '', spotname TEXT DEFAULT '',
    latitude REAL, longitude REAL,
    photo1 TEXT DEFAULT '', photo2 TEXT DEFAULT '', photo3 TEXT DEFAULT '', photo4 TEXT DEFAULT '', photo5 TEXT DEFAULT '',
    spotexplain TEXT DEFAULT '', videoname TEXT DEFAULT '', servicemenu TEXT DEFAULT '', postalcode TEXT DEFAULT '',
    country_name TEXT DEFAULT '', administrative_area_name TEXT DEFAULT '', sub_administrative_area_name TEXT DEFAULT '',
    locality_name TEXT DEFAULT '', dependent_locality_name TEXT DEFAULT '', thoroughfare_name TEXT DEFAULT '',
    building_name TEXT DEFAULT '', telno TEXT DEFAULT '',
    label1 TEXT DEFAULT '', label2 TEXT DEFAULT '', label3 TEXT DEFAULT '',
    site1 TEXT DEFAULT '', site2 TEXT DEFAULT '', site3 TEXT DEFAULT '',
    searchkeyword TEXT DEFAULT '', businesshour TEXT DEFAULT '', access TEXT DEFAULT '', cards TEXT DEFAULT '',
    parking TEXT DEFAULT '', note TEXT DEFAULT '', mailaddress TEXT DEFAULT '', telreserve TEXT DEFAULT '',
    urlreserve TEXT DEFAULT '', publishingbegin TEXT DEFAULT '', publishingcomplete TEXT DEFAULT '',
    snsurl TEXT DEFAULT '', tagid TEXT DEFAULT '', hashtag TEXT DEFAULT '', subcolumn5 TEXT DEFAULT '',
    seqid INTEGER DEFAULT 0, course INTEGER DEFAULT 0, gpsnotice INTEGER DEFAULT 0,
    radius TEXT DEFAULT '', accuracy TEXT DEFAULT '', gpsmessage TEXT DEFAULT '', lastmodified TEXT DEFAULT ''
);

CREATE TABLE spot_category (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    appid TEXT DEFAULT '', itemid TEXT, language TEXT DEFAULT '', parentid TEXT DEFAULT '0', name TEXT DEFAULT '',
    sortid INTEGER DEFAULT 0, icon TEXT DEFAULT '', seqid INTEGER DEFAULT 0, stamprallyflg TEXT DEFAULT '0',
    category_attribute INTEGER DEFAULT 0, lastmodified TEXT DEFAULT ''
);

CREATE TABLE tour (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    appid TEXT DEFAULT '', itemid TEXT, language TEXT DEFAULT '', category TEXT DEFAULT '', title TEXT DEFAULT '',
    photo1 TEXT DEFAULT '', photo2 TEXT DEFAULT '', photo3 TEXT DEFAULT '', photo4 TEXT DEFAULT '', photo5 TEXT DEFAULT '',
    tourexplain TEXT DEFAULT '', videoname TEXT DEFAULT '', servicemenu TEXT DEFAULT '', note TEXT DEFAULT '',
    companyname TEXT DEFAULT '', telno TEXT DEFAULT '', telreserve TEXT DEFAULT '', mailaddress TEXT DEFAULT '',
    hpurl TEXT DEFAULT '', urlreserve TEXT DEFAULT '',
    label1 TEXT DEFAULT '', label2 TEXT DEFAULT '', label3 TEXT DEFAULT '',
    site1 TEXT DEFAULT '', site2 TEXT DEFAULT '', site3 TEXT DEFAULT '',
    snsurl TEXT DEFAULT '', tagid TEXT DEFAULT '', hashtag TEXT DEFAULT '', seqid INTEGER DEFAULT 0,
    subcolumn5 TEXT DEFAULT '', lastmodified TEXT DEFAULT ''
);

CREATE TABLE tour_category (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    appid TEXT DEFAULT '', itemid TEXT, language TEXT DEFAULT '', name TEXT DEFAULT '',
    sortid INTEGER DEFAULT 0, seqid INTEGER DEFAULT 0, lastmodified TEXT DEFAULT ''
);

-- kbn 0: common slideshow image, 1: background music, 2: personal image (from RSS topics).
CREATE TABLE slideshow_resource (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    appid TEXT DEFAULT '', itemid TEXT, language TEXT DEFAULT '', kbn INTEGER DEFAULT 0,
    filename TEXT DEFAULT '', label TEXT DEFAULT '', linkurl TEXT DEFAULT '', lastmodified TEXT DEFAULT ''
);

-- user_db.topic_menu_registered.id holds topic_menu.itemid (the server's id), not the local id.
CREATE TABLE topic_menu (
    id INTEGER PRIMARY KEY,
    appid TEXT DEFAULT '', itemid TEXT, language TEXT DEFAULT '', groupname TEXT DEFAULT '',
    topicname TEXT DEFAULT '', topicicon TEXT DEFAULT '', rssurl TEXT DEFAULT '',
    groupsortid INTEGER DEFAULT 0, topicsortid INTEGER DEFAULT 0, preregistration INTEGER DEFAULT 0,
    lastmodified TEXT DEFAULT ''
);

CREATE TABLE tag (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    itemid TEXT, tagicon TEXT DEFAULT '', lastmodified TEXT DEFAULT ''
);

CREATE TABLE modelcourse (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    appid TEXT DEFAULT '', itemid TEXT, seqid INTEGER DEFAULT 0, language TEXT DEFAULT '', sortid INTEGER DEFAULT 0,
    coursename TEXT DEFAULT '', modelcourseexplain TEXT DEFAULT '',
    photo1 TEXT DEFAULT '', photo2 TEXT DEFAULT '', photo3 TEXT DEFAULT '', photo4 TEXT DEFAULT '', photo5 TEXT DEFAULT '',
    mapmode INTEGER DEFAULT 0,
    localmap_topleft_latitude REAL DEFAULT 0, localmap_topleft_longitude REAL DEFAULT 0,
    localmap_bottomright_latitude REAL DEFAULT 0, localmap_bottomright_longitude REAL DEFAULT 0,
    localmapphoto TEXT DEFAULT '', stamprallyflg INTEGER DEFAULT 0,
    stamprally_span_fr TEXT DEFAULT '', stamprally_span_to TEXT DEFAULT '', lastmodified TEXT DEFAULT ''
);

CREATE TABLE modelcourse_spot (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    modelcourseitemid TEXT, spotitemid TEXT, sortid INTEGER, lastmodified TEXT DEFAULT ''
);

-- Column order matters: UpdateDBData.checkFunction reads columns 2 and 4 of SELECT * by position.
CREATE TABLE update_log (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    appid TEXT, itemid TEXT, tablename TEXT, update_type TEXT, lastmodified TEXT, applied INTEGER
);

CREATE TABLE latest_update_log (lastmodified TEXT);

-- 1 = spot, 2 = tour; rebuilt by the app after each server update.
CREATE TABLE searchable (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    searchable_type INTEGER, itemid TEXT, title TEXT, category1 TEXT, category2 TEXT,
    latitude REAL, longitude REAL, detail TEXT, photo1 TEXT, search_text TEXT, tagid TEXT, lastmodified TEXT
);

-- Parent categories have parentid '0'. The one with stamprallyflg '1' is the stamp rally
-- category: its spots are left out of the lists, the map and the new count.
-- A parent's icon must exist: the maps decode it without a null check.
INSERT INTO spot_category (appid, itemid, language, parentid, name, sortid, icon, seqid, stamprallyflg, lastmodified) VALUES
    ('oldtown', '10', '{LANG}', '0',  'Temples & Shrines',    1, 'http://localhost:8089/resources/1/category/c10.png', 10, '0', '2025-04-01 10:00:00'),
    ('oldtown', '11', '{LANG}', '10', 'Temples',              1, '', 11, '0', '2025-04-01 10:00:00'),
    ('oldtown', '12', '{LANG}', '10', 'Shrines',              2, '', 12, '0', '2025-04-01 10:00:00'),
    ('oldtown', '20', '{LANG}', '0',  'Food & Shops',         2, 'http://localhost:8089/resources/1/category/c20.png', 20, '0', '2025-04-01 10:00:00'),
    ('oldtown', '21', '{LANG}', '20', 'Restaurants',          1, '', 21, '0', '2025-04-01 10:00:00'),
    ('oldtown', '22', '{LANG}', '20', 'Souvenir Shops',       2, '', 22, '0', '2025-04-01 10:00:00'),
    ('oldtown', '30', '{LANG}', '0',  'Old Town Stamp Rally', 3, 'http://localhost:8089/resources/1/category/c30.png', 30, '1', '2025-04-01 10:00:00'),
    ('oldtown', '31', '{LANG}', '30', 'Rally Checkpoints',    1, '', 31, '0', '2025-04-01 10:00:00');
-- Temples have street view (category_attribute bit 8).
UPDATE spot_category SET category_attribute = 8 WHERE itemid = '11';

INSERT INTO tag (itemid, tagicon, lastmodified) VALUES
    ('1', 'http://localhost:8089/resources/1/tag/wifi.png', '2025-04-01 10:00:00'),
    ('2', 'http://localhost:8089/resources/1/tag/restroom.png', '2025-04-01 10:00:00');

-- Spot 101 has the newest lastmodified, {RECENT} (four days before the build), within
-- contents_newest_period_days (30), so the top screen's "new" badge counts it; it has a GPS notice.
INSERT INTO spot (appid, itemid, language, category1, category2, spotname, latitude, longitude, photo1,
        spotexplain, postalcode, country_name, administrative_area_name, locality_name, thoroughfare_name,
        telno, label1, site1, searchkeyword, businesshour, access, cards, parking, note,
        tagid, hashtag, seqid, course, gpsnotice, gpsmessage, lastmodified) VALUES
    ('oldtown', '101', '{LANG}', '10', '11', 'Hill Temple', 35.0125, 135.7610,
        'http://localhost:8089/resources/1/images/s101.png',
        'A wooden temple on the hill above the old town, with a wide view over the roofs.
The garden is open all year.',
        '600-0001', 'Japan', 'Old Town Prefecture', 'Old Town', '1 Hill Road',
        '000-000-0101', 'Temple website', 'http://localhost:8089/page.html', 'temple;garden;view',
        '9:00-17:00', '10 minutes on foot from Old Town Station', 'Not accepted', 'None', 'Admission 500 yen',
        '1;2', 'hilltemple', 1, 0, 1, 'You are near the Hill Temple.', '{RECENT}'),
    ('oldtown', '102', '{LANG}', '10', '12', 'Fox Shrine', 35.0080, 135.7655,
        'http://localhost:8089/resources/1/images/s102.png',
        'A small shrine with a long row of red gates and two stone foxes.',
        '600-0002', 'Japan', 'Old Town Prefecture', 'Old Town', '2 Gate Street',
        '000-000-0102', '', '', 'shrine;gates;fox',
        'Always open', '5 minutes on foot from Old Town Station', '', 'None', '',
        '2', '', 2, 0, 0, '', '2025-04-01 10:00:00'),
    ('oldtown', '103', '{LANG}', '20', '21', 'River Noodle House', 35.0102, 135.7588,
        'http://localhost:8089/resources/1/images/s103.png',
        'Hand-made noodles served on a terrace over the river.',
        '600-0003', 'Japan', 'Old Town Prefecture', 'Old Town', '3 River Lane',
        '000-000-0103', '', '', 'noodles;lunch;river',
        '11:00-21:00 (closed Tuesday)', '8 minutes on foot from Old Town Station', 'Visa, Master', '4 cars', '',
        '1', '', 3, 0, 0, '', '2025-04-10 10:00:00'),
    ('oldtown', '104', '{LANG}', '20', '22', 'Paper Lantern Shop', 35.0091, 135.7622,
        'http://localhost:8089/resources/1/images/s104.png',
        'Paper lanterns painted by hand in the back of the shop.',
        '600-0004', 'Japan', 'Old Town Prefecture', 'Old Town', '4 Market Street',
        '000-000-0104', '', '', 'lantern;souvenir;craft',
        '10:00-18:00', '6 minutes on foot from Old Town Station', 'Visa', 'None', '',
        '', '', 4, 0, 0, '', '2025-04-12 10:00:00'),
    ('oldtown', '105', '{LANG}', '30', '31', 'Old West Gate', 35.0110, 135.7570,
        'http://localhost:8089/resources/1/images/s105.png',
        'The last standing gate of the town wall. Stamp rally checkpoint 1.',
        '600-0005', 'Japan', 'Old Town Prefecture', 'Old Town', '5 Wall Street',
        '', '', '', 'gate;stamp rally',
        'Always open', '12 minutes on foot from Old Town Station', '', 'None', '',
        '', '', 5, 0, 0, '', '2025-04-15 10:00:00'),
    ('oldtown', '106', '{LANG}', '30', '31', 'Stone Bridge', 35.0070, 135.7600,
        'http://localhost:8089/resources/1/images/s106.png',
        'A stone arch bridge from the old trade road. Stamp rally checkpoint 2.',
        '600-0006', 'Japan', 'Old Town Prefecture', 'Old Town', '6 Bridge Road',
        '', '', '', 'bridge;stamp rally',
        'Always open', '7 minutes on foot from Old Town Station', '', 'None', '',
        '', '', 6, 0, 0, '', '2025-04-15 10:00:00');
-- Hill Temple has a second photo, for its gallery, a video (on the local server a stand-in file:
-- two seconds of silent WAV sound under the name v101.mp4) and a PDF (a "pokemongo://" related site).
UPDATE spot SET photo2 = 'http://localhost:8089/resources/1/images/s101b.png',
        videoname = 'http://localhost:8089/resources/1/video/v101.mp4',
        site2 = 'pokemongo://http://localhost:8089/docs/town-map.pdf' WHERE itemid = '101';

INSERT INTO tour_category (appid, itemid, language, name, sortid, seqid, lastmodified) VALUES
    ('oldtown', '50', '{LANG}', 'Walking Tours', 1, 50, '2025-04-01 10:00:00');

INSERT INTO tour (appid, itemid, language, category, title, photo1, tourexplain, note, companyname, telno,
        hpurl, tagid, seqid, lastmodified) VALUES
    ('oldtown', '201', '{LANG}', '50', 'Old Town Morning Walk', 'http://localhost:8089/resources/1/images/s101.png',
        'Two hours with a guide from the Hill Temple down to the river.', 'Starts at 8:00 every Saturday.',
        'Old Town Guides', '000-000-0201', 'http://localhost:8089/page.html', '', 201, '2025-04-20 10:00:00'),
    ('oldtown', '202', '{LANG}', '50', 'Evening Lantern Tour', 'http://localhost:8089/resources/1/images/s104.png',
        'An evening walk through the lantern-lit market streets.', 'Starts at 18:30 every Friday.',
        'Old Town Guides', '000-000-0202', 'http://localhost:8089/page.html', '', 202, '2025-04-20 10:00:00');

-- The stamp rally course (stamprallyflg 1) runs from stamprally_span_fr to stamprally_span_to,
-- compared as text with datetime('now','localtime').
INSERT INTO modelcourse (appid, itemid, seqid, language, sortid, coursename, modelcourseexplain, photo1,
        stamprallyflg, stamprally_span_fr, stamprally_span_to, lastmodified) VALUES
    ('oldtown', '301', 301, '{LANG}', 1, 'Temples and Crafts', 'A half-day course: the temple, the shrine and the lantern shop.',
        'http://localhost:8089/resources/1/images/s102.png', 0, '', '', '2025-04-20 10:00:00'),
    ('oldtown', '302', 302, '{LANG}', 2, 'Old Town Stamp Rally', 'Collect a stamp at the gate and at the bridge.',
        'http://localhost:8089/resources/1/images/s105.png', 1, '2020-01-01 00:00:00', '2099-12-31 23:59:59', '2025-04-20 10:00:00');

INSERT INTO modelcourse_spot (modelcourseitemid, spotitemid, sortid, lastmodified) VALUES
    ('301', '101', 1, '2025-04-20 10:00:00'),
    ('301', '102', 2, '2025-04-20 10:00:00'),
    ('301', '104', 3, '2025-04-20 10:00:00'),
    ('302', '105', 1, '2025-04-20 10:00:00'),
    ('302', '106', 2, '2025-04-20 10:00:00');

-- filename is a bare name: kbn 0 files are files/app/slideshow/common/<name>, kbn 1 files/app/slideshow/music/<name>.
INSERT INTO slideshow_resource (appid, itemid, language, kbn, filename, label, linkurl, lastmodified) VALUES
    ('oldtown', '401', '{LANG}', 0, 'slide1.png', 'Hill Temple in spring', 'http://localhost:8089/page.html', '2025-04-01 10:00:00'),
    ('oldtown', '402', '{LANG}', 0, 'slide2.png', 'The river terraces', '', '2025-04-01 10:00:00'),
    ('oldtown', '403', '{LANG}', 0, 'slide3.png', 'Red gates of the Fox Shrine', '', '2025-04-01 10:00:00'),
    ('oldtown', '404', '{LANG}', 0, 'slide4.png', 'Lanterns at dusk', '', '2025-04-01 10:00:00'),
    ('oldtown', '405', '{LANG}', 0, 'slide5.png', 'The Stone Bridge', '', '2025-04-01 10:00:00'),
    ('oldtown', '406', '{LANG}', 1, 'bgm.wav', 'Old Town Theme', '', '2025-04-01 10:00:00');

-- rssurl forms dispatched by TopActivity, one topic each (oldtownbus is an app listed in
-- assets/appDefinitions/appRelation/appRelation.json); preregistration 1 puts the topic on the launcher on
-- first start. itemid 20 is left free for a topic the server adds (TopicRegistrationTest).
INSERT INTO topic_menu (id, appid, itemid, language, groupname, topicname, topicicon, rssurl,
        groupsortid, topicsortid, preregistration, lastmodified) VALUES
    (1, 'oldtown', '11', '{LANG}', 'Sightseeing', 'Hill Temple', 'http://localhost:8089/resources/1/topic/t1.png',
        'ogapp://contents/101', 1, 1, 1, '2025-04-01 10:00:00'),
    (2, 'oldtown', '12', '{LANG}', 'Sightseeing', 'Temples & Shrines', 'http://localhost:8089/resources/1/topic/t2.png',
        'ogapp://category/10', 1, 2, 1, '2025-04-01 10:00:00'),
    (3, 'oldtown', '13', '{LANG}', 'Sightseeing', 'Walking Tours', 'http://localhost:8089/resources/1/topic/t3.png',
        'ogapp://recommendation/50', 1, 3, 0, '2025-04-01 10:00:00'),
    (4, 'oldtown', '14', '{LANG}', 'Information', 'Notices', 'http://localhost:8089/resources/1/topic/t4.png',
        'ogapp://noticehistory', 2, 1, 1, '2025-04-01 10:00:00'),
    (5, 'oldtown', '15', '{LANG}', 'Information', 'Town Guide', 'http://localhost:8089/resources/1/topic/t5.png',
        'url:http://localhost:8089/page.html', 2, 2, 1, '2025-04-01 10:00:00'),
    (6, 'oldtown', '16', '{LANG}', 'Information', 'Town News', 'http://localhost:8089/resources/1/topic/t6.png',
        'http://localhost:8089/rss/news.xml', 2, 3, 1, '2025-04-01 10:00:00'),
    (7, 'oldtown', '17', '{LANG}', 'Tools', 'QR Code Reader', 'http://localhost:8089/resources/1/topic/t7.png',
        'ogapp://qrcodereader', 3, 1, 0, '2025-04-01 10:00:00'),
    (8, 'oldtown', '18', '{LANG}', 'Tools', 'Old Town Tweets', 'http://localhost:8089/resources/1/topic/t8.png',
        'ogapp://tweetlist/oldtown', 3, 2, 0, '2025-04-01 10:00:00'),
    (9, 'oldtown', '19', '{LANG}', 'Information', 'Visitor Survey', 'http://localhost:8089/resources/1/topic/t9.png',
        'enq:http://localhost:8089/survey.html', 2, 4, 0, '2025-04-01 10:00:00'),
    (10, 'oldtown', '21', '{LANG}', 'Information', 'Town Map', 'http://localhost:8089/resources/1/topic/t10.png',
        'http://localhost:8089/docs/town-map.pdf', 2, 5, 0, '2025-04-01 10:00:00'),
    (11, 'oldtown', '22', '{LANG}', 'Tools', 'Free Wi-Fi Spots', 'http://localhost:8089/resources/1/topic/t11.png',
        'ogmap://category/freewifipassport', 3, 3, 0, '2025-04-01 10:00:00'),
    (12, 'oldtown', '23', '{LANG}', 'Tools', 'Digital Wallet', 'http://localhost:8089/resources/1/topic/t12.png',
        'omotenashiwallet://open', 3, 4, 0, '2025-04-01 10:00:00'),
    (13, 'oldtown', '24', '{LANG}', 'Tools', 'Bus Timetable', 'http://localhost:8089/resources/1/topic/t13.png',
        'oldtownbus://timetable', 3, 5, 0, '2025-04-01 10:00:00'),
    (14, 'oldtown', '25', '{LANG}', 'Tools', 'Live AR', 'http://localhost:8089/resources/1/topic/t14.png',
        'livescopar://101', 3, 6, 0, '2025-04-01 10:00:00'),
    (15, 'oldtown', '26', '{LANG}', 'Tools', 'Ingress', 'http://localhost:8089/resources/1/topic/t15.png',
        'nemesis://ingress', 3, 7, 0, '2025-04-01 10:00:00');

INSERT INTO latest_update_log (lastmodified) VALUES ('2025-06-01 09:00:00');

-- The same statements UpdateDBData.initializeSearchable runs after an update.
INSERT INTO searchable (searchable_type, itemid, title, category1, category2, latitude, longitude, detail, photo1,
        search_text, tagid, lastmodified)
    SELECT 1, itemid, spotname, category1, category2, latitude, longitude, spotexplain, photo1,
        (spotname || ';' || searchkeyword || ';' || (SELECT name FROM spot_category WHERE itemId = category1)),
        tagid, lastmodified
    FROM spot WHERE (course = 0 OR course IS NULL);
INSERT INTO searchable (searchable_type, itemid, title, category1, detail, photo1, search_text, tagid, lastmodified)
    SELECT 2, itemid, title, category, tourexplain, photo1,
        title || ';' || (SELECT name FROM tour_category WHERE itemId = category),
        tagid, lastmodified
    FROM tour;
