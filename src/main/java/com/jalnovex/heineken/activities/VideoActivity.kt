package com.jalnovex.heineken.activities

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.jalnovex.heineken.App
import com.jalnovex.heineken.R
import com.jalnovex.heineken.extensions.sanitizeUrl
import com.jalnovex.heineken.manager.EventManager
import com.jalnovex.heineken.model.Archivo
import com.jalnovex.heineken.model.SeccionDetalle
import com.jalnovex.heineken.utils.CustomShare

class VideoActivity : AppCompatActivity() {

    private var player: ExoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        val detalle = intent.getSerializableExtra("section_detail") as SeccionDetalle?
        val archivo = intent.getSerializableExtra("archivo") as Archivo
        val url = archivo.fullUrl.sanitizeUrl()

        // The video streams through the ExoPlayer cache
        val dataSourceFactory = CacheDataSource.Factory()
            .setCache(App.exoPlayerSimpleCache)
            .setUpstreamDataSourceFactory(DefaultHttpDataSource.Factory())
        player = ExoPlayer.Builder(this).build().apply {
            setMediaSource(ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(url)))
            playWhenReady = true
            prepare()
        }
        findViewById<StyledPlayerView>(R.id.playerView).player = player

        val shareButton = findViewById<Button>(R.id.shareButton)
        if (intent.getBooleanExtra("downloadable", false)) {
            shareButton.visibility = View.VISIBLE
            shareButton.setOnClickListener {
                detalle?.let { EventManager.saveArchiveClickEvent(sectionDetail = it, share = 1, archive = archivo) }
                CustomShare.shareLink(this, url)
            }
        } else {
            shareButton.visibility = View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        player?.release()
        player = null
    }
}
