/*
 * Generates code for MySQL. For each table or view, in list order, it renders an entity from the
 * shared entity template, then a mapper interface from the shared interface template, then a
 * mapper XML from the MySQL-specific template, logging the start and end of each table. Each
 * template object is built from the same VelocityEngine and that table's TypeMetadata. main only
 * builds a generator and hands the command-line arguments to run.
 */
package com.github.melrevia.mybatis.gener.mysql;

import com.github.melrevia.mybatis.gener.AbstractGenerator;
import com.github.melrevia.mybatis.gener.support.TypeMetadata;
import com.github.melrevia.mybatis.gener.template.EntityTemplate;
import com.github.melrevia.mybatis.gener.template.MapperInterfaceTemplate;
import com.github.melrevia.mybatis.gener.template.MapperTemplate;

import java.util.List;

import org.apache.velocity.app.VelocityEngine;

/**
 * MySQL 实体和映射器文件生成器
 */
public final class MysqlGenerator extends AbstractGenerator {

    /**
     * Receives one TypeMetadata per table. An exception from any render stops the loop, so the
     * remaining tables are not generated.
     */
    @Override
    protected void doGenerate(VelocityEngine velocityEngine, List<TypeMetadata> typeMetadatas) {
        typeMetadatas.forEach(typeMetadata -> {
            // Entity
            logger.info("-------------------- 开始生成表或视图：{} ------------------", typeMetadata.getTableName());
            EntityTemplate entityTemplate = new EntityTemplate(velocityEngine, typeMetadata);
            entityTemplate.render("com/github/melrevia/mybatis/gener/template/vm/entity.vm");
            // Mapper interface
            MapperInterfaceTemplate interfaceTemplate = new MapperInterfaceTemplate(velocityEngine, typeMetadata);
            interfaceTemplate.render("com/github/melrevia/mybatis/gener/template/vm/mapper_interface.vm");

            MapperTemplate mapperTemplate = new MapperTemplate(velocityEngine, typeMetadata);
            mapperTemplate.render("com/github/melrevia/mybatis/gener/mysql/vm/mapper.vm");

            logger.info("--------------------------- 生成结束 -------------------------");
        });
    }

    public static void main(String[] args) {
        new MysqlGenerator().run(args);
    }

}
