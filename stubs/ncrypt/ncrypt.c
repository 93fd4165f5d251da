/*
 * Stand-in for Windows ncrypt.dll (CNG key storage), built as libncrypt.so for machines without
 * Windows. Only the functions that app.crypto.NCryptLibrary declares and the code calls, doing real
 * software P-256 work with OpenSSL's libcrypto: keys are persisted by name under a folder
 * ($XDG_DATA_HOME/ncrypt-stub, else ~/.local/share/ncrypt-stub), public keys
 * are exported as BCRYPT_ECCKEY_BLOB, hashes are signed to raw r||s, and ECDH secret agreement
 * gives the raw secret little-endian (the "TRUNCATE" KDF). The TPM provider ("Microsoft Platform
 * Crypto Provider") always refuses to open; only the software provider works. Claims and PCP
 * properties are not supported.
 */
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <wchar.h>
#include <openssl/core_names.h>
#include <openssl/ec.h>
#include <openssl/evp.h>
#include <openssl/params.h>
#include <openssl/pem.h>

#define OK 0
#define NTE_BAD_DATA ((int)0x80090005)
#define NTE_NO_MEMORY ((int)0x8009000E)
#define NTE_BAD_KEYSET ((int)0x80090016)
#define NTE_INVALID_HANDLE ((int)0x80090026)
#define NTE_INVALID_PARAMETER ((int)0x80090027)
#define NTE_BUFFER_TOO_SMALL ((int)0x80090028)
#define NTE_NOT_SUPPORTED ((int)0x80090029)
#define NTE_DEVICE_NOT_READY ((int)0x80090030)
#define NTE_FAIL ((int)0x80090020)

#define ECDSA_MAGIC 0x31534345 /* "ECS1" */
#define ECDH_MAGIC 0x314B4345  /* "ECK1" */

enum kind { PROVIDER = 1, KEY, SECRET };

typedef struct {
    int kind;
    int ecdh;       /* ECDH_P256 key (else ECDSA_P256) */
    int usage;      /* "Key Usage" property */
    char name[256]; /* empty: ephemeral or imported */
    EVP_PKEY *pkey;
    unsigned char secret[32];
} obj;

static obj *new_obj(int kind) {
    obj *o = calloc(1, sizeof(obj));
    if (o) o->kind = kind;
    return o;
}

static int is(const void *h, int kind) { return h && ((const obj *)h)->kind == kind; }

static int wequals(const wchar_t *a, const char *b) {
    if (!a) return 0;
    while (*a && *b && *a == (wchar_t)(unsigned char)*b) { a++; b++; }
    return *a == 0 && *b == 0;
}

/* Key name to a file name: letters, digits, '.', '-' and '_' kept, anything else '_'. */
static void file_name(const wchar_t *w, char *out, size_t n) {
    size_t i = 0;
    for (; w && w[i] && i + 1 < n; i++) {
        wchar_t c = w[i];
        out[i] = ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ||
                  c == '.' || c == '-' || c == '_') ? (char)c : '_';
    }
    out[i] = 0;
}

static void key_path(const char *name, char *out, size_t n) {
    char base[4096];
    if (getenv("XDG_DATA_HOME") && *getenv("XDG_DATA_HOME")) snprintf(base, sizeof base, "%s/ncrypt-stub", getenv("XDG_DATA_HOME"));
    else snprintf(base, sizeof base, "%s/.local/share/ncrypt-stub", getenv("HOME") ? getenv("HOME") : ".");
    for (char *p = base + 1; *p; p++) if (*p == '/') { *p = 0; mkdir(base, 0700); *p = '/'; }
    mkdir(base, 0700);
    snprintf(out, n, "%s/%s.pem", base, name);
}

static int export_point(EVP_PKEY *k, unsigned char point[65]) {
    size_t len = 0;
    if (!EVP_PKEY_get_octet_string_param(k, OSSL_PKEY_PARAM_PUB_KEY, point, 65, &len) || len != 65) return 0;
    return point[0] == 4;
}

static EVP_PKEY *import_point(const unsigned char *point) {
    OSSL_PARAM params[] = {
        OSSL_PARAM_utf8_string(OSSL_PKEY_PARAM_GROUP_NAME, "prime256v1", 0),
        OSSL_PARAM_octet_string(OSSL_PKEY_PARAM_PUB_KEY, (void *)point, 65),
        OSSL_PARAM_END
    };
    EVP_PKEY *k = NULL;
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_from_name(NULL, "EC", NULL);
    if (ctx && EVP_PKEY_fromdata_init(ctx) > 0) EVP_PKEY_fromdata(ctx, &k, EVP_PKEY_PUBLIC_KEY, params);
    EVP_PKEY_CTX_free(ctx);
    return k;
}

int NCryptOpenStorageProvider(void **phProvider, const wchar_t *pszProviderName, int dwFlags) {
    (void)dwFlags;
    if (!phProvider) return NTE_INVALID_PARAMETER;
    /* No TPM here: the platform provider refuses, the software KSP (and the default) opens. */
    if (pszProviderName && !wequals(pszProviderName, "Microsoft Software Key Storage Provider"))
        return NTE_DEVICE_NOT_READY;
    obj *o = new_obj(PROVIDER);
    if (!o) return NTE_NO_MEMORY;
    *phProvider = o;
    return OK;
}

int NCryptFreeObject(void *hObject) {
    obj *o = hObject;
    if (!o || o->kind < PROVIDER || o->kind > SECRET) return NTE_INVALID_HANDLE;
    EVP_PKEY_free(o->pkey);
    OPENSSL_cleanse(o, sizeof *o);
    free(o);
    return OK;
}

int NCryptCreatePersistedKey(void *hProvider, void **phKey, const wchar_t *pszAlgId, const wchar_t *pszKeyName,
                             int dwLegacyKeySpec, int dwFlags) {
    (void)dwLegacyKeySpec; (void)dwFlags;
    if (!is(hProvider, PROVIDER) || !phKey) return NTE_INVALID_HANDLE;
    int ecdh = wequals(pszAlgId, "ECDH_P256");
    if (!ecdh && !wequals(pszAlgId, "ECDSA_P256")) return NTE_NOT_SUPPORTED;
    obj *o = new_obj(KEY);
    if (!o) return NTE_NO_MEMORY;
    o->ecdh = ecdh;
    file_name(pszKeyName, o->name, sizeof o->name);
    *phKey = o;
    return OK;
}

int NCryptSetProperty(void *hObject, const wchar_t *pszProperty, const void *pbInput, int cbInput, int dwFlags) {
    (void)dwFlags;
    if (!is(hObject, KEY)) return NTE_INVALID_HANDLE;
    if (!wequals(pszProperty, "Key Usage")) return NTE_NOT_SUPPORTED;
    if (!pbInput || cbInput != 4) return NTE_INVALID_PARAMETER;
    memcpy(&((obj *)hObject)->usage, pbInput, 4);
    return OK;
}

/* Generates the key and, when it has a name, writes it to the key folder (replacing any old one). */
int NCryptFinalizeKey(void *hKey, int dwFlags) {
    (void)dwFlags;
    obj *o = hKey;
    if (!is(o, KEY) || o->pkey) return NTE_INVALID_HANDLE;
    o->pkey = EVP_PKEY_Q_keygen(NULL, NULL, "EC", "P-256");
    if (!o->pkey) return NTE_FAIL;
    if (!o->name[0]) return OK;
    char path[4352];
    key_path(o->name, path, sizeof path);
    FILE *f = fopen(path, "w");
    if (!f) return NTE_FAIL;
    chmod(path, 0600);
    fprintf(f, "alg=%s usage=%d\n", o->ecdh ? "ECDH_P256" : "ECDSA_P256", o->usage);
    int ok = PEM_write_PrivateKey(f, o->pkey, NULL, NULL, 0, NULL, NULL);
    fclose(f);
    return ok ? OK : NTE_FAIL;
}

int NCryptOpenKey(void *hProvider, void **phKey, const wchar_t *pszKeyName, int dwLegacyKeySpec, int dwFlags) {
    (void)dwLegacyKeySpec; (void)dwFlags;
    if (!is(hProvider, PROVIDER) || !phKey || !pszKeyName) return NTE_INVALID_PARAMETER;
    char name[256], path[4352], alg[32] = "";
    int usage = 0;
    file_name(pszKeyName, name, sizeof name);
    key_path(name, path, sizeof path);
    FILE *f = fopen(path, "r");
    if (!f) return NTE_BAD_KEYSET;
    if (fscanf(f, "alg=%31s usage=%d\n", alg, &usage) != 2) { fclose(f); return NTE_BAD_KEYSET; }
    EVP_PKEY *k = PEM_read_PrivateKey(f, NULL, NULL, NULL);
    fclose(f);
    if (!k) return NTE_BAD_KEYSET;
    obj *o = new_obj(KEY);
    if (!o) { EVP_PKEY_free(k); return NTE_NO_MEMORY; }
    o->ecdh = strcmp(alg, "ECDH_P256") == 0;
    o->usage = usage;
    snprintf(o->name, sizeof o->name, "%s", name);
    o->pkey = k;
    *phKey = o;
    return OK;
}

/* PCP_* and the other properties are TPM provider properties: not supported by the software KSP. */
int NCryptGetProperty(void *hObject, const wchar_t *pszProperty, void *pbOutput, int cbOutput, int *pcbResult,
                      int dwFlags) {
    (void)pszProperty; (void)pbOutput; (void)cbOutput; (void)dwFlags;
    if (!hObject) return NTE_INVALID_HANDLE;
    if (pcbResult) *pcbResult = 0;
    return NTE_NOT_SUPPORTED;
}

int NCryptExportKey(void *hKey, void *hExportKey, const wchar_t *pszBlobType, void *pParameterList,
                    unsigned char *pbOutput, int cbOutput, int *pcbResult, int dwFlags) {
    (void)hExportKey; (void)pParameterList; (void)dwFlags;
    obj *o = hKey;
    if (!is(o, KEY) || !o->pkey || !pcbResult) return NTE_INVALID_HANDLE;
    if (!wequals(pszBlobType, "ECCPUBLICBLOB")) return NTE_NOT_SUPPORTED;
    *pcbResult = 72;
    if (!pbOutput) return OK;
    if (cbOutput < 72) return NTE_BUFFER_TOO_SMALL;
    unsigned char point[65];
    if (!export_point(o->pkey, point)) return NTE_FAIL;
    unsigned int magic = o->ecdh ? ECDH_MAGIC : ECDSA_MAGIC, cb = 32;
    for (int i = 0; i < 4; i++) { pbOutput[i] = (magic >> (8 * i)) & 0xFF; pbOutput[4 + i] = (cb >> (8 * i)) & 0xFF; }
    memcpy(pbOutput + 8, point + 1, 64);
    return OK;
}

int NCryptSignHash(void *hKey, void *pPaddingInfo, const unsigned char *pbHashValue, int cbHashValue,
                   unsigned char *pbSignature, int cbSignature, int *pcbResult, int dwFlags) {
    (void)pPaddingInfo; (void)dwFlags;
    obj *o = hKey;
    if (!is(o, KEY) || !o->pkey || !pcbResult) return NTE_INVALID_HANDLE;
    if (o->ecdh) return NTE_NOT_SUPPORTED;
    if (!pbHashValue || cbHashValue <= 0) return NTE_INVALID_PARAMETER;
    *pcbResult = 64;
    if (!pbSignature) return OK;
    if (cbSignature < 64) return NTE_BUFFER_TOO_SMALL;
    unsigned char der[80];
    size_t derLen = sizeof der;
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(o->pkey, NULL);
    int ok = ctx && EVP_PKEY_sign_init(ctx) > 0 && EVP_PKEY_sign(ctx, der, &derLen, pbHashValue, cbHashValue) > 0;
    EVP_PKEY_CTX_free(ctx);
    if (!ok) return NTE_FAIL;
    const unsigned char *p = der;
    ECDSA_SIG *sig = d2i_ECDSA_SIG(NULL, &p, (long)derLen);
    if (!sig) return NTE_FAIL;
    ok = BN_bn2binpad(ECDSA_SIG_get0_r(sig), pbSignature, 32) == 32 &&
         BN_bn2binpad(ECDSA_SIG_get0_s(sig), pbSignature + 32, 32) == 32;
    ECDSA_SIG_free(sig);
    return ok ? OK : NTE_FAIL;
}

int NCryptImportKey(void *hProvider, void *hImportKey, const wchar_t *pszBlobType, void *pParameterList,
                    void **phKey, const unsigned char *pbData, int cbData, int dwFlags) {
    (void)hImportKey; (void)pParameterList; (void)dwFlags;
    if (!is(hProvider, PROVIDER) || !phKey) return NTE_INVALID_HANDLE;
    if (!wequals(pszBlobType, "ECCPUBLICBLOB")) return NTE_NOT_SUPPORTED;
    if (!pbData || cbData != 72) return NTE_BAD_DATA;
    unsigned int magic = pbData[0] | pbData[1] << 8 | pbData[2] << 16 | (unsigned int)pbData[3] << 24;
    unsigned int cb = pbData[4] | pbData[5] << 8 | pbData[6] << 16 | (unsigned int)pbData[7] << 24;
    if ((magic != ECDH_MAGIC && magic != ECDSA_MAGIC) || cb != 32) return NTE_BAD_DATA;
    unsigned char point[65];
    point[0] = 4;
    memcpy(point + 1, pbData + 8, 64);
    EVP_PKEY *k = import_point(point);
    if (!k) return NTE_BAD_DATA;
    obj *o = new_obj(KEY);
    if (!o) { EVP_PKEY_free(k); return NTE_NO_MEMORY; }
    o->ecdh = magic == ECDH_MAGIC;
    o->pkey = k;
    *phKey = o;
    return OK;
}

int NCryptSecretAgreement(void *hPrivKey, void *hPubKey, void **phAgreedSecret, int dwFlags) {
    (void)dwFlags;
    obj *priv = hPrivKey, *pub = hPubKey;
    if (!is(priv, KEY) || !is(pub, KEY) || !priv->pkey || !pub->pkey || !phAgreedSecret) return NTE_INVALID_HANDLE;
    if (!priv->ecdh) return NTE_NOT_SUPPORTED;
    obj *s = new_obj(SECRET);
    if (!s) return NTE_NO_MEMORY;
    size_t len = sizeof s->secret;
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(priv->pkey, NULL);
    int ok = ctx && EVP_PKEY_derive_init(ctx) > 0 && EVP_PKEY_derive_set_peer(ctx, pub->pkey) > 0 &&
             EVP_PKEY_derive(ctx, s->secret, &len) > 0 && len == 32;
    EVP_PKEY_CTX_free(ctx);
    if (!ok) { free(s); return NTE_FAIL; }
    *phAgreedSecret = s;
    return OK;
}

/* Only the raw-secret KDF ("TRUNCATE"): the shared X coordinate, little-endian as CNG gives it. */
int NCryptDeriveKey(void *hSharedSecret, const wchar_t *pwszKDF, void *pParameterList, unsigned char *pbDerivedKey,
                    int cbDerivedKey, int *pcbResult, int dwFlags) {
    (void)pParameterList; (void)dwFlags;
    obj *s = hSharedSecret;
    if (!is(s, SECRET) || !pcbResult) return NTE_INVALID_HANDLE;
    if (!wequals(pwszKDF, "TRUNCATE")) return NTE_NOT_SUPPORTED;
    *pcbResult = 32;
    if (!pbDerivedKey) return OK;
    if (cbDerivedKey < 32) return NTE_BUFFER_TOO_SMALL;
    for (int i = 0; i < 32; i++) pbDerivedKey[i] = s->secret[31 - i];
    return OK;
}
