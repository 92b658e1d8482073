-- 自增从100开始，TestTransactional 插入的 id 0..99 不会与生成的 id 冲突
create table if not exists users (
    id int not null auto_increment primary key,
    name varchar(64)
) auto_increment = 100 default charset = utf8mb4;
