-- Stand-in for the default database server's file: builds defaultDB.db with the app's own schema (DATABASE_VERSION 6) and a few birds.
PRAGMA user_version = 6;
create table itemsTable (_id integer primary key autoincrement, name text not null,alias text, caughtSight integer, isBird integer, isButterfly integer, isInsect integer, isWoody integer, isShrub integer, isVine integer, isHerb integer, isNative integer, isEdible integer, isFavorite integer, isRecognizable integer, hasCoverPhoto integer,description text, image text, orderId long not null default 0, familyId not null default 0);
create table catchSightTable (_id integer primary key autoincrement, itemId long not null, dateTime string not null, latitude double not null, longitude double not null, altitude double not null,  description text, image text);
create table picturesTable (_id integer primary key autoincrement, itemId long not null, description text, image text);
create table imagesTable (_id integer primary key autoincrement, itemId long not null, image blob not null );
-- Flags as the adapters read them: isBird waterbirds, isButterfly landbirds, isWoody common, isNative endemic species, isInsect endemic subspecies.
insert into itemsTable (name, alias, caughtSight, isBird, isButterfly, isInsect, isWoody, isShrub, isVine, isHerb, isNative, isEdible, isFavorite, isRecognizable, hasCoverPhoto, description, image) values
('Little Egret', 'Egretta garzetta', 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 'White heron with black legs and yellow feet, common on paddy fields and rivers.', ''),
('Black-faced Spoonbill', 'Platalea minor', 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 'White wader with a long black spoon-shaped bill; winters on estuaries.', ''),
('Common Kingfisher', 'Alcedo atthis', 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 'Small blue and orange fisher diving from perches over still water.', ''),
('Taiwan Blue Magpie', 'Urocissa caerulea', 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 'Long-tailed blue magpie of low hill forests, seen in noisy family groups.', ''),
('Swinhoe''s Pheasant', 'Lophura swinhoii', 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 'Dark blue pheasant with a white crest and red face of mountain forests.', ''),
('Light-vented Bulbul', 'Pycnonotus sinensis', 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 'Olive bulbul with a white nape patch, common in parks and gardens.', '');
