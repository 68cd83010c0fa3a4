package ru.meldator.crypto.verification;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * Состояние верификации
 *
 *
 */
@ExcludeObfuscation
public enum VerificationState {
    /** Всё штатно */
    OK,
    /** Ошибка регистрации */
    REGISTRATION_FAILED,
    /** Ошибка целостности */
    INTEGRITY_CHECK_FAILED;
}
