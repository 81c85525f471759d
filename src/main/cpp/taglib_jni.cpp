// JNI glue of the library "taglib": JNIWrapper's natives over TagLib 1.x.
// getTag hands tags back as UTF-8 bytes (on the Java side each byte is one ISO-8859-1 char);
// setTags takes them as plain text.
#include <jni.h>

#include <string>

#include <taglib/attachedpictureframe.h>
#include <taglib/aifffile.h>
#include <taglib/fileref.h>
#include <taglib/flacfile.h>
#include <taglib/id3v2tag.h>
#include <taglib/mp4file.h>
#include <taglib/mpegfile.h>
#include <taglib/trueaudiofile.h>
#include <taglib/wavfile.h>

using namespace TagLib;

namespace {

/** The Java string as a C++ one (modified UTF-8, enough for paths and MIME types). */
std::string toStd(JNIEnv *env, jstring s) {
    if (s == nullptr) return std::string();
    const char *chars = env->GetStringUTFChars(s, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(s, chars);
    return result;
}

/** Opens the file by its extension; the ref is null when the file is missing or not audio. */
FileRef open(JNIEnv *env, jstring fileName, bool audioProperties = false) {
    std::string name = toStd(env, fileName);
    return name.empty() ? FileRef() : FileRef(name.c_str(), audioProperties);
}

jbyteArray toJava(JNIEnv *env, const ByteVector &bytes) {
    jbyteArray array = env->NewByteArray(bytes.size());
    env->SetByteArrayRegion(array, 0, bytes.size(), reinterpret_cast<const jbyte *>(bytes.data()));
    return array;
}

/** A tag sent from Java, as the text it is: the string's own UTF-16 chars. */
String tagFromJava(JNIEnv *env, jstring s) {
    const jchar *chars = env->GetStringChars(s, nullptr);
    jsize length = env->GetStringLength(s);
    ByteVector utf16;
    for (jsize i = 0; i < length; i++)
        utf16.append(static_cast<char>(chars[i] >> 8)).append(static_cast<char>(chars[i]));
    env->ReleaseStringChars(s, chars);
    return String(utf16, String::UTF16BE);
}

/** The ID3v2 tag of the formats that carry one (created if missing), else null. */
ID3v2::Tag *id3v2Tag(File *file) {
    if (auto *f = dynamic_cast<MPEG::File *>(file)) return f->ID3v2Tag(true);
    if (auto *f = dynamic_cast<RIFF::WAV::File *>(file)) return f->ID3v2Tag();
    if (auto *f = dynamic_cast<RIFF::AIFF::File *>(file)) return f->tag();
    if (auto *f = dynamic_cast<TrueAudio::File *>(file)) return f->ID3v2Tag(true);
    return nullptr;
}

/** The MIME type given, or one guessed from the image's first bytes. */
String mimeOf(const std::string &mimeType, const ByteVector &image) {
    if (!mimeType.empty()) return String(mimeType, String::UTF8);
    return image.startsWith("\x89PNG") ? "image/png" : "image/jpeg";
}

}  // namespace

extern "C" {

/** Title, artist, album, comment, genre, year, track; null when the file cannot be read. */
JNIEXPORT jobjectArray JNICALL
Java_com_sylania_flutter_1taglib_JNIWrapper_getTag(JNIEnv *env, jclass, jstring fileName) {
    FileRef f = open(env, fileName);
    if (f.isNull() || f.tag() == nullptr) return nullptr;
    const Tag *tag = f.tag();
    const String tags[] = {tag->title(), tag->artist(), tag->album(), tag->comment(), tag->genre(),
                           String::number(tag->year()), String::number(tag->track())};
    jobjectArray result = env->NewObjectArray(7, env->FindClass("[B"), nullptr);
    for (int i = 0; i < 7; i++) {
        jbyteArray bytes = toJava(env, tags[i].data(String::UTF8));
        env->SetObjectArrayElement(result, i, bytes);
        env->DeleteLocalRef(bytes);
    }
    return result;
}

/** Writes the tags given, in getTag's order (year and track as numbers), and saves. */
JNIEXPORT jboolean JNICALL
Java_com_sylania_flutter_1taglib_JNIWrapper_setTags(JNIEnv *env, jclass, jstring fileName,
                                                    jobjectArray tags) {
    FileRef f = open(env, fileName);
    if (f.isNull() || f.tag() == nullptr || tags == nullptr) return JNI_FALSE;
    Tag *tag = f.tag();
    jsize count = env->GetArrayLength(tags);
    for (jsize i = 0; i < count && i < 7; i++) {
        auto element = static_cast<jstring>(env->GetObjectArrayElement(tags, i));
        if (element == nullptr) continue;
        String value = tagFromJava(env, element);
        env->DeleteLocalRef(element);
        switch (i) {
            case 0: tag->setTitle(value); break;
            case 1: tag->setArtist(value); break;
            case 2: tag->setAlbum(value); break;
            case 3: tag->setComment(value); break;
            case 4: tag->setGenre(value); break;
            case 5: tag->setYear(value.toInt()); break;
            case 6: tag->setTrack(value.toInt()); break;
        }
    }
    return f.save() ? JNI_TRUE : JNI_FALSE;
}

/** Length in ms, bitrate in kb/s, sample rate in Hz, channels; null when unreadable. */
JNIEXPORT jintArray JNICALL
Java_com_sylania_flutter_1taglib_JNIWrapper_getAudioParams(JNIEnv *env, jclass, jstring fileName) {
    FileRef f = open(env, fileName, true);
    if (f.isNull() || f.audioProperties() == nullptr) return nullptr;
    const AudioProperties *p = f.audioProperties();
    const jint params[] = {p->lengthInMilliseconds(), p->bitrate(), p->sampleRate(), p->channels()};
    jintArray result = env->NewIntArray(4);
    env->SetIntArrayRegion(result, 0, 4, params);
    return result;
}

/** The front cover (else the first picture) of an ID3v2, FLAC or MP4 file; null when none. */
JNIEXPORT jbyteArray JNICALL
Java_com_sylania_flutter_1taglib_JNIWrapper_getArtwork(JNIEnv *env, jclass, jstring fileName) {
    FileRef f = open(env, fileName);
    if (f.isNull()) return nullptr;
    ByteVector image;
    if (ID3v2::Tag *tag = id3v2Tag(f.file())) {
        for (ID3v2::Frame *frame : tag->frameList("APIC")) {
            auto *picture = static_cast<ID3v2::AttachedPictureFrame *>(frame);
            if (image.isEmpty() || picture->type() == ID3v2::AttachedPictureFrame::FrontCover)
                image = picture->picture();
            if (picture->type() == ID3v2::AttachedPictureFrame::FrontCover) break;
        }
    } else if (auto *flac = dynamic_cast<FLAC::File *>(f.file())) {
        for (FLAC::Picture *picture : flac->pictureList()) {
            if (image.isEmpty() || picture->type() == FLAC::Picture::FrontCover)
                image = picture->data();
            if (picture->type() == FLAC::Picture::FrontCover) break;
        }
    } else if (auto *mp4 = dynamic_cast<MP4::File *>(f.file())) {
        if (mp4->tag()->contains("covr")) {
            MP4::CoverArtList covers = mp4->tag()->item("covr").toCoverArtList();
            if (!covers.isEmpty()) image = covers.front().data();
        }
    }
    return image.isEmpty() ? nullptr : toJava(env, image);
}

/** Replaces the front cover of an ID3v2, FLAC or MP4 file and saves; whether it worked. */
JNIEXPORT jboolean JNICALL
Java_com_sylania_flutter_1taglib_JNIWrapper_setArtwork(JNIEnv *env, jclass, jstring fileName,
                                                       jstring mimeType, jbyteArray imgBytes) {
    FileRef f = open(env, fileName);
    if (f.isNull() || imgBytes == nullptr) return JNI_FALSE;
    ByteVector image(static_cast<unsigned int>(env->GetArrayLength(imgBytes)), 0);
    env->GetByteArrayRegion(imgBytes, 0, image.size(), reinterpret_cast<jbyte *>(image.data()));
    String mime = mimeOf(toStd(env, mimeType), image);

    if (ID3v2::Tag *tag = id3v2Tag(f.file())) {
        const ID3v2::FrameList frames = tag->frameList("APIC");
        for (ID3v2::Frame *frame : frames) {
            if (static_cast<ID3v2::AttachedPictureFrame *>(frame)->type() == ID3v2::AttachedPictureFrame::FrontCover)
                tag->removeFrame(frame);
        }
        auto *cover = new ID3v2::AttachedPictureFrame();
        cover->setType(ID3v2::AttachedPictureFrame::FrontCover);
        cover->setMimeType(mime);
        cover->setPicture(image);
        tag->addFrame(cover);
    } else if (auto *flac = dynamic_cast<FLAC::File *>(f.file())) {
        const List<FLAC::Picture *> pictures = flac->pictureList();
        for (FLAC::Picture *picture : pictures) {
            if (picture->type() == FLAC::Picture::FrontCover) flac->removePicture(picture);
        }
        auto *cover = new FLAC::Picture();
        cover->setType(FLAC::Picture::FrontCover);
        cover->setMimeType(mime);
        cover->setData(image);
        flac->addPicture(cover);
    } else if (auto *mp4 = dynamic_cast<MP4::File *>(f.file())) {
        MP4::CoverArt::Format format = mime == "image/png" ? MP4::CoverArt::PNG
                                     : mime == "image/bmp" ? MP4::CoverArt::BMP
                                     : mime == "image/gif" ? MP4::CoverArt::GIF : MP4::CoverArt::JPEG;
        MP4::CoverArtList covers;
        covers.append(MP4::CoverArt(format, image));
        mp4->tag()->setItem("covr", covers);
    } else {
        return JNI_FALSE;
    }
    return f.save() ? JNI_TRUE : JNI_FALSE;
}

}  // extern "C"
