package com.torbera.usbfilemanager

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.torbera.commons.BaseFragment
import databinding.FragmentFsViewerBinding

/** The file-system viewer: pick an image file or create one, then browse its partitions. */
class FsViewerFragment : BaseFragment() {
    private var binding: FragmentFsViewerBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FragmentFsViewerBinding.inflate(inflater, container, false).also { binding = it }.root
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }
}
