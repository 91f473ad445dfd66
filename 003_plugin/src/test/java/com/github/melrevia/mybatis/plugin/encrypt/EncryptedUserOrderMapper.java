package com.github.melrevia.mybatis.plugin.encrypt;

import com.github.melrevia.mybatis.plugin.UserOrderMapper;
import com.github.melrevia.mybatis.plugin.encrypt.annotation.EncryptMapper;

/**
 * The test mapper, marked for encryption.
 */
@EncryptMapper
public interface EncryptedUserOrderMapper extends UserOrderMapper {
}
